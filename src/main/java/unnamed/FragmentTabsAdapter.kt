package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTabsAdapter constructor(fm: FragmentManager, frags: ArrayList<Fragment>) :
    FragmentPagerAdapter(fm) {

    /**
     * Keeps the caller's list itself, so setFragments also clears and refills that list.
     */
    private val fragments: ArrayList<Fragment> = frags

    fun setFragments(frags: ArrayList<Fragment>) {
        fragments.clear()
        fragments.addAll(frags)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so
        // replaced fragments appear.
        return POSITION_NONE
    }
}
