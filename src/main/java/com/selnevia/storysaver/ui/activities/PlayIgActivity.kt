package com.selnevia.storysaver.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.widget.TextView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.IgUserItem
import unnamed.AppUtils
import unnamed.FeedCache
import unnamed.FileNameParser
import unnamed.PostInfoTask

/**
 * PlayActivity for saved IGTV videos. A shown video whose info FeedCache lacks is read from its
 * IGTV page and kept under "ig@", and the positions read are handed back as list_position_change
 * so HistoryIgFragment redraws those rows.
 */
class PlayIgActivity : PlayActivity() {
    private var prefix: String = "tv@"
    private val positionChange: ArrayList<Int> = ArrayList()
    /**
     * Positions asked for during this visit, so paging back and forth reads each one once.
     */
    private val requested: HashSet<Int> = HashSet()

    override fun getLayoutId(): Int {
        return R.layout.activity_play_ig
    }

    override fun initViews() {
        prefix = intent.getStringExtra("intent_view_prefix") ?: prefix
        super.initViews()
    }

    override fun showPage(position: Int) {
        super.showPage(position)
        val detail = details[position]
        // Saved IGTV names are prefix + user@number@shortCode@index plus the extension.
        val shortCode = FileNameParser.extractNamePart(detail.name, prefix, 3)
        val item = FeedCache.getIgUserItem(shortCode)
        showInfo(detail, item)
        if (item != null || requested.contains(position) || !AppUtils.isNetworkAvailable(this)) return
        requested.add(position)
        PostInfoTask(infoCallback).setIndex(position)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppUtils.getTvUrl(shortCode))
    }

    /**
     * Without cached info the user name comes from the file name, as in the History rows.
     */
    private fun showInfo(detail: HistoryDetail, item: IgUserItem?) {
        findViewById<TextView>(R.id.txtUserName).text =
            item?.userName ?: FileNameParser.extractNamePart(detail.name, prefix, 1)
        findViewById<TextView>(R.id.txtTitle).text = item?.title ?: ""
    }

    private val infoCallback = object : PostInfoTask.PostInfoCallback {
        override fun onStart() {}

        override fun onSuccess(item: IgUserItem, index: Int) {
            val detail = details[index]
            FeedCache.putItem("ig@", FileNameParser.extractNamePart(detail.name, prefix, 3), item)
            positionChange.add(index)
            if (index == currentPosition()) {
                showInfo(detail, item)
            }
        }

        override fun onEmpty() {}
    }

    /**
     * Every way out, back or past the last video, answers the caller with the positions read.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK, Intent().putIntegerArrayListExtra("list_position_change", positionChange))
        super.finish()
    }
}
