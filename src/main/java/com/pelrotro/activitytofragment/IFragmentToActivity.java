/*
 * Callbacks a host activity must offer; the tab fragments cast their Context to this in onAttach
 * and throw if the cast fails.
 */
package com.pelrotro.activitytofragment;

public interface IFragmentToActivity {
    public void communicateToFragment1(String messaggio_da_inviare);
    public void communicateToFragment2();
    public void communicateToFragment4(String messaggio_da_inviare);
    public void communicateConnessione(String stato, String colore);
    public void showToast(String msg);
    public void RestoreSettingsFragment3();
}
