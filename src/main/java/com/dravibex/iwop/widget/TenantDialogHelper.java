/*
 * Shows a dialog for choosing the active tenant from the list held by AppSettingManager, with the
 * current tenant preselected, and reports the choice through a callback. A missing or empty list
 * gets a notice instead. A single tenant equal to the current one gets no dialog at all. The last
 * dialog shown is kept so that dismiss can close it.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.TenantBean;

import java.util.ArrayList;
import java.util.List;

public class TenantDialogHelper {
    private AlertDialog mDialog;

    /**
     * Index of the row tapped last; each click overwrites it.
     */
    private int tempTenant;//暂时存储变化后选中的租户
    public static TenantDialogHelper create(){
        return new TenantDialogHelper();
    }
    public interface OnDialogItemSelected{
        void onItemSelected(TenantBean tenant);
    }
    public void createDialog(Context context,String currentTenant, final OnDialogItemSelected callback){
        final List<TenantBean> list=AppSettingManager.getInstance().getTenantList(context);
        // A null or empty tenant list shows a notice instead of a picker.
        if(list==null||list.isEmpty()){
            mDialog=new AlertDialog.Builder(context).setTitle("没有租户").setMessage("没有获取到租户信息,请重新登录或联系管理员").setPositiveButton("知道了", null).create();
            mDialog.show();
            return;
        }
        // A single tenant that is already current leaves nothing to choose, so the method returns
        // without showing anything.
        if(list.size()==1&&currentTenant!=null){
            Object listEntity=list.get(0);
            if(listEntity instanceof TenantBean&&currentTenant.equals(((TenantBean)listEntity).name)) {
                return;
            }
        }
        // Stays -1 when no name matches currentTenant, so no row is preselected. With duplicate
        // names the last match wins.
        int position=-1;
        String[] names=new String[list.size()];
        // The click handler reads from this copy, so its indices line up with names.
        final List<TenantBean> tenants=new ArrayList<>();
        for (int i=0;i<list.size();i++)  {
            TenantBean item=list.get(i);
            tenants.add(item);
            names[i]=item.name;
            // Entries with a null name never match the current tenant.
            if(item.name!=null&&item.name.equals(currentTenant)){
                position=i;
            }
        }
        final  int finalCurrentIndex=position;
        mDialog=new AlertDialog.Builder(context).setTitle("选择租户").setSingleChoiceItems(names,
                position, new DialogInterface.OnClickListener() {//被选中位置
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        tempTenant=which;
                        // Example: with the current tenant at index 2, tapping row 2 calls back
                        // with null, and tapping row 0 passes tenants.get(0). A null entry at the
                        // tapped index produces no callback.
                        if( finalCurrentIndex ==tempTenant){
                            callback.onItemSelected(null);
                            }else{
                            if(tenants.get(tempTenant)!=null){
                                callback.onItemSelected(tenants.get(tempTenant));
                            }
                        }
                    }
                }).create();
        mDialog.show();
    }


    /**
     * Does nothing if no dialog has been created yet.
     */
    public void dismiss() {
        if(mDialog!=null)
            mDialog.dismiss();
    }
}
