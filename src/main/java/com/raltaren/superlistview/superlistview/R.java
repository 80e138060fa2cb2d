package com.raltaren.superlistview.superlistview;

public final class R {
  public static final class attr {
    /**
     * Optional id for the main layout.
     */
    public static final int superlv_mainLayoutID = 0x7f0100e4;
    /**
     * Number of columns of the grid.
     */
    public static final int supergv__columns = 0x7f0100d4;
    /**
     * Height of the list dividers.
     */
    public static final int superlv__listDividerHeight = 0x7f0100dc;
    /**
     * Optional argument to specify the listSelector.
     */
    public static final int superlv__listSelector = 0x7f0100d7;
    /**
     * The progress view that appears at the bottom of the view
     */
    public static final int superlv__moreProgress = 0x7f0100d9;
    /**
     * The progress view that appears in the center of the view
     */
    public static final int superlv__progress = 0x7f0100da;


	public static final int supergv__horizontalSpacing = 0x7f0100d6;
	public static final int supergv__verticalSpacing = 0x7f0100d5;
    /**
     * Drawable to use as the list divider.
     */
    public static final int superlv__listDivider = 0x7f0100db;
    /**
     * Optional ID for an empty view.
     */
    public static final int superlv__empty = 0x7f0100d8;
    /**
     * Bottom list padding.
     */
    public static final int superlv__listPaddingBottom = 0x7f0100e0;
    /**
     * Whether the list clips its children to its padding.
     */
    public static final int superlv__listClipToPadding = 0x7f0100dd;
    /**
     * Top list padding.
     */
    public static final int superlv__listPaddingTop = 0x7f0100df;
    /**
     * Defines the scrollbar style. This should be a valid "android:scrollbarStyle" value.
     */
    public static final int superlv__scrollbarStyle = 0x7f0100e3;
    /**
     * Left list padding.
     */
    public static final int superlv__listPaddingLeft = 0x7f0100e1;
    /**
     * Sets all of the list paddings at once.
     */
    public static final int superlv__listPadding = 0x7f0100de;

    /**
   * Right list padding.
   */
  public static final int superlv__listPaddingRight = 0x7f0100e2;
  }

  public static final class styleable {
    public static final int supergridview_supergv__columns = 0;
    public static final int supergridview_supergv__verticalSpacing = 1;
    public static final int supergridview_supergv__horizontalSpacing = 2;

    /**
   * The attributes for use when creating a SuperListView in XML
   */
  public static final int[] superlistview = {
      0x7f0100d7,
	    0x7f0100d8,
	    0x7f0100d9,
	    0x7f0100da,
	    0x7f0100db,
	    0x7f0100dc,
	    0x7f0100dd,
	    0x7f0100de,
	    0x7f0100df,
	    0x7f0100e0,
	    0x7f0100e1,
	    0x7f0100e2,
	    0x7f0100e3,
	    0x7f0100e4
  };
  
  /**
   * The attributes for use when creating a SuperGridView in XML
   */
  public static final int[] supergridview = {
      0x7f0100d4,
	    0x7f0100d5,
	    0x7f0100d6
  };
   public static final int superlistview_superlv_mainLayoutID = 13;
    
    public static final int superlistview_superlv__empty = 1;
    

    public static final int superlistview_superlv__listClipToPadding = 6;

    public static final int superlistview_superlv__listDivider = 4;
  public static final int superlistview_superlv__listDividerHeight = 5;
  public static final int superlistview_superlv__listPadding = 7;
  public static final int superlistview_superlv__listPaddingBottom = 9;
  public static final int superlistview_superlv__listPaddingLeft = 10;
  public static final int superlistview_superlv__listPaddingRight = 11;
  public static final int superlistview_superlv__listPaddingTop = 8;
  public static final int superlistview_superlv__listSelector = 0;

    public static final int superlistview_superlv__moreProgress = 2;
    public static final int superlistview_superlv__progress = 3;
    public static final int superlistview_superlv__scrollbarStyle = 12;
  }
  public static final class drawable {
    public static final int ic_launcher = 0x7f02006f;
    
  }

  public static final class id {
    public static final int ptr_layout = 0x7f0e0118;	      

    public static final int more_progress = 0x7f0e011a;
    public static final int outsideInset = 0x7f0e0034;
  public static final int outsideOverlay = 0x7f0e0035;
  public static final int insideInset = 0x7f0e0032;
  public static final int insideOverlay = 0x7f0e0033;
        public static final int empty = 0x7f0e0119;
    
  }

  
public static final class layout {
       public static final int view_progress = 0x7f030068;
       
       public static final int view_more_progress = 0x7f030067;
       public static final int view_progress_gridview = 0x7f030069;
       public static final int view_progress_listview = 0x7f03006a;

       
     }
 

  
  public static final class string {
    public static final int app_name = 0x7f070033;
    
  }
}
