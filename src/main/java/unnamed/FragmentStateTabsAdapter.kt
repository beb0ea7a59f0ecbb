/*
 * Serves a list of fragments to a pager through FragmentStatePagerAdapter: getItem indexes the
 * list and getCount reports its size.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class FragmentStateTabsAdapter constructor(fm: FragmentManager, frags: ArrayList<Fragment>) :
    FragmentStatePagerAdapter(fm) {

    /**
     * The caller's list object itself, not a copy.
     */
    private val fragments: ArrayList<Fragment> = frags

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
