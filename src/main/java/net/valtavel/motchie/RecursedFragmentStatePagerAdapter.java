/*
 * A pager adapter that keeps a SparseArray from position to the live fragment, so callers can
 * fetch the page at a position. instantiateItem records the fragment, and destroyItem forgets it
 * and also removes it from its fragment manager.
 */
package net.valtavel.motchie;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class RecursedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private FragmentManager fm;
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Counts every instantiateItem call since construction and is never reduced, so it is not the
     * number of live pages.
     */
    public int totalInstantiatedFragments = 0;


    public RecursedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        fm = fragmentManager;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass hands back either a fragment restored from saved state or a new one from
        // getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);


        totalInstantiatedFragments++;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container,
                            int position, Object object) {
        super.destroyItem(container, position, object);
        registeredFragments.remove(position);

        if (position <= getCount()) {
            // Uses the fragment's own manager, not the fm stored in the constructor; commit
            // applies the removal later, not at once.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }

    }

    /**
     * Returns null for a position never instantiated, or destroyed since.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
