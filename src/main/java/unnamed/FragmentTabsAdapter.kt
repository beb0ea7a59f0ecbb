package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTabsAdapter constructor(fm: FragmentManager, frags: ArrayList<Fragment>) :
    FragmentPagerAdapter(fm) {

    /**
     * Keeps the caller's list itself, so setFragments also clears and refills that list. Passing
     * that same list to setFragments keeps its fragments.
     */
    private val fragments: ArrayList<Fragment> = frags

    // The first fragments the pager shows, whose item ids are their indices there.
    private val firstFragments = ArrayList<Fragment>()

    fun setFragments(frags: ArrayList<Fragment>) {
        val newFragments = ArrayList(frags)
        fragments.clear()
        fragments.addAll(newFragments)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    // The pager finds an added fragment by this id, so a fragment set later needs an id of its own.
    override fun getItemId(position: Int): Long {
        if (firstFragments.isEmpty()) firstFragments.addAll(fragments)
        val index = firstFragments.indexOf(fragments[position])
        return if (index >= 0) index.toLong() else (1L shl 32) + System.identityHashCode(fragments[position])
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so
        // replaced fragments appear.
        return POSITION_NONE
    }
}
