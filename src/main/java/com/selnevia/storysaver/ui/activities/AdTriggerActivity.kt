package com.selnevia.storysaver.ui.activities

import com.selnevia.storysaver.R
import kotlinx.android.synthetic.main.activity_ad_trigger.*
import unnamed.BaseActivity

/**
 * There is no ad service behind AdHelper, so this screen only says that no ad is available and
 * closes.
 */
class AdTriggerActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_ad_trigger
    }

    override fun initViews() {}

    override fun initListeners() {
        btnClose.setOnClickListener { finish() }
    }
}
