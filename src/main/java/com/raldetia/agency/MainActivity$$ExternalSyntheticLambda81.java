package com.raldetia.agency;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Runnable that holds an activity, a spinner and four text fields. When run, it passes them in
 * constructor order to a static MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda81 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Spinner f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda81(MainActivity mainActivity, Spinner spinner, EditText editText, EditText editText2, EditText editText3, EditText editText4) {
        this.f$0 = mainActivity;
        this.f$1 = spinner;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The argument order must match the constructor order, because the fields are passed
        // positionally.
        MainActivity.$r8$lambda$OwHkI4Ae_jh0M_HE_y7pNt_f9gk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
