/*
 * Gives list rows alternating backgrounds. Subclasses build each row in onGetView, and getView
 * then paints even positions with the color from getFocusItemColor and odd positions white, so
 * position 0 is colored, 1 is white and 2 is colored again.
 */
package com.selrovik.foodcare.base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selrovik.foodcare.R;

public abstract class TwoBackgroundAdapter extends BaseAdapter {

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // A null row from the subclass is returned as it is, with no color applied.
      View view = onGetView(position, convertView, parent);
      if (view != null) {
         if ((position % 2) == 0) {
            view.setBackgroundColor(getFocusItemColor(view.getContext()));
         } else {
            view.setBackgroundColor(Color.WHITE);
         }
      }
      return view;
   }

   public abstract View onGetView(int position, View convertView, ViewGroup parent);

   /**
    * Subclasses can override this; by default it reads the update_list_item_secondary color
    * resource.
    */
   public int getFocusItemColor(Context context) {
      return context.getResources().getColor(R.color.update_list_item_secondary);
   }

}
