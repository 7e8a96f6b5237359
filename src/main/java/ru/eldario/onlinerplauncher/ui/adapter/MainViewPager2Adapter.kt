/*
 * Feeds a ViewPager with fragments and tab titles kept in two parallel lists that grow only
 * through addFragment.
 */
package ru.eldario.onlinerplauncher.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

@Suppress("DEPRECATION")
class MainViewPager2Adapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val fragments = arrayListOf<Fragment>()
    private val titles = arrayListOf<String>()

    /**
     * Both lists must be the same length, or getPageTitle fails for the extra positions;
     * notifyDataSetChanged makes the pager pick up the new count.
     */
    fun addFragment(fragments: List<Fragment>, titles: List<String>) {
        this.fragments.addAll(fragments)
        this.titles.addAll(titles)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
