/*
 * Base for the create-account step fragments: on each resume it puts the subclass's title into the
 * action bar of the hosting CreateAccountActivity, and it skips a null title.
 */
package com.selrovik.foodcare.fragments.createaccount;

import com.selrovik.foodcare.activity.CreateAccountActivity;
import com.selrovik.foodcare.base.BaseFragment;

import org.androidannotations.annotations.EFragment;

@EFragment
public abstract class CABaseFragment extends BaseFragment {

   @Override
   public void onResume() {
      super.onResume();
      if (getFragmentTitle() != null) {
         getCreateAccountActivity().setActionbarTitle(getFragmentTitle());
      }
   }

   public CreateAccountActivity getCreateAccountActivity() {
      // The cast assumes the fragment is hosted by CreateAccountActivity; any other host throws
      // ClassCastException here.
      return (CreateAccountActivity) mActivity;
   }

   public abstract String getFragmentTitle();
}
