package com.melraro.android.mcu.databinding;

/**
 * The binding of layout yjj_alert_dialog_fragment (YJJAlertFragment only declares a field of it).
 */
public abstract class YjjAlertDialogFragmentBinding {
}
