// Stand-in for the general library's TextWatcherSimpler: a TextWatcher where only onTextChanged must be written.
package com.generallibrary.listener_simpler;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextWatcherSimpler implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
