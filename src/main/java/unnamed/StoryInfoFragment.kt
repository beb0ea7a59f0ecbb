/*
 * Shows a title, body text and background image passed in as fragment arguments. newInstance packs
 * the three values into a Bundle, and initViews reads them back under the same keys.
 */
package unnamed

import android.os.Bundle
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import kotlinx.android.synthetic.main.bf.*

class StoryInfoFragment : BaseFragment() {

    companion object Factory {

        fun newInstance(title: String, content: String, background: Int): StoryInfoFragment {
            val storyInfoFragment = StoryInfoFragment()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("content", content)
            bundle.putInt("background", background)
            storyInfoFragment.arguments = bundle
            return storyInfoFragment
        }
    }

    override fun getLayoutId(): Int = R.layout.bf

    override fun initViews() {
        txtTitle.text = arguments?.getString("title")
        txtContent.text = arguments?.getString("content")
        // A missing "background" key makes getInt return 0, and that 0 is what Glide receives as
        // the resource id.
        Glide.with(this).load(arguments?.getInt("background")).into(imvBg)
    }

    override fun setListeners() {}
}
