package com.dravibex.iwop.utils;

import android.os.Environment;

import com.generallibrary.base.DifDefine;
import com.generallibrary.utils.DifCommonUtils;
import com.generallibrary.utils.DifDateUtils;
import com.generallibrary.utils.DifWorker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoggerFile {
    public static final String LOG_FILE_NAME="iwop-log.txt";
    /**
     * Directory of the log file; it is public and non-final, so other code may reassign it before
     * later writes.
     */
    public static String mPathLog= Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"iwop" ;

    public static void i(String flag,String msg){
        writeToFile("I",flag,msg);
    }
    private static void writeToFile(final String level, final String flag, final String message){
        // the file is written on a background worker
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
            // Nothing is written unless DifCommonUtils.initPath returns true for
            // DifDefine.mPathLog; otherwise the message is dropped without any report.
            if (DifCommonUtils.initPath(DifDefine.mPathLog)){
                String msg = DifDateUtils.formatTime(System.currentTimeMillis()) + "  " + level + "   " +flag +"    " +message + "\n";
                File log = new File(mPathLog,LOG_FILE_NAME);

                FileWriter fw = null;
                try {
                    // Append mode keeps earlier lines. An IOException is printed and that line is
                    // lost.
                    fw = new FileWriter(log, true);
                    fw.write(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the file handle even when the write throws.
                    if (fw != null) try {
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            }
        });
    }
}
