/*
 * Click listener that captures one settings item's set, column definition, activity, index, panel
 * and position at construction and hands them to BoardSettingsPanel.onSettingsItemClick.
 */
package com.example.giantcollar.tv

import android.view.View

class BoardSettingsPanelOnClickListener(
    private val set: Set<String>,
    private val def: CompanyBoardActivity.Companion.ColDef,
    private val activity: CompanyBoardActivity,
    private val index: Int,
    private val panel: CompanyBoardActivity.BoardSettingsPanel,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is forwarded too and may be null, as onClick allows.
        CompanyBoardActivity.BoardSettingsPanel.onSettingsItemClick(
            set,
            def,
            activity,
            index,
            panel,
            position,
            view
        )
    }
}
