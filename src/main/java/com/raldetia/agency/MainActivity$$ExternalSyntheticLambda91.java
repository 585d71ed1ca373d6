package com.raldetia.agency;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that holds nine captured values and forwards them, in constructor order, to a static
 * MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda91 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    /**
     * Arrays are held by reference, so writes through f$2 or f$5 are seen by every other holder of
     * the same array.
     */
    public final /* synthetic */ boolean[] f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ TextView[] f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ Runnable f$7;
    public final /* synthetic */ TextView f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda91(MainActivity mainActivity, int i, boolean[] zArr, long j, String str, TextView[] textViewArr, JSONObject jSONObject, Runnable runnable, TextView textView) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = zArr;
        this.f$3 = j;
        this.f$4 = str;
        this.f$5 = textViewArr;
        this.f$6 = jSONObject;
        this.f$7 = runnable;
        this.f$8 = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$dTsUpMdAZ78Ymt_cp5XcnZYkctg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
