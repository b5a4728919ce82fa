/*
 * Routes a fragment's user-visible hint through an implementation picked once, in the static
 * initializer, by the running SDK level. Every implementation shown ends up calling
 * Fragment.setUserVisibleHint, the API 23 one by inheriting it from the base.
 */
package app.fragment.compat;

import android.app.Fragment;
import android.os.Build;

public abstract class FragmentCompat
{
  static Impl impl;

  static
  {
    // The checks run from the highest level down, so a device at API 24 or above matches only the
    // first branch.
    if (Build.VERSION.SDK_INT >= 24)
      impl = new FragmentCompatApi24();
    else if (Build.VERSION.SDK_INT >= 23)
      impl = new FragmentCompatApi23();
    else
      impl = new FragmentCompatBase();
  }

  public static void setFragmentVisibleHint(Fragment fragment, boolean visible)
  {
    impl.setVisibleHint(fragment, visible);
  }

  static abstract interface Impl
  {
    public abstract void setVisibleHint(Fragment fragment, boolean visible);
  }

  static abstract class BaseImpl
    implements FragmentCompat.Impl
  {
  }

  static class FragmentCompatApi23 extends FragmentCompat.FragmentCompatBase
  {
  }

  static class FragmentCompatApi24 extends FragmentCompat.FragmentCompatApi23
  {
    @Override
    public void setVisibleHint(Fragment fragment, boolean visible)
    {
      fragment.setUserVisibleHint(visible);
    }
  }

  static class FragmentCompatBase extends FragmentCompat.BaseImpl
  {
    @Override
    public void setVisibleHint(Fragment fragment, boolean visible)
    {
      fragment.setUserVisibleHint(visible);
    }
  }
}
