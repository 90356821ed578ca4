package com.galnerix.manta2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
 * 
 * This isn't really a grid view, but rather a wrapper that implements
 * _horizontal_ scrolling similar to a grid.
 * 
 * Extends ListView, sets the text height with setTextHeightSP(), and then set the data 
 * via setData().
 * 
 */
public class CustomGrid extends ListView {
	static public final String TAG = "MantaCustomGrid";
	private int textHeight;
	private int total_width;
	private Context _ctx;
	private GestureDetector gestureDetector;

	private String[][] data = null;
	private String[] dummy_data = null;
	private int[] widths;
	
	private int so_x =0;
	private GridRow headerView=null;
	private boolean has_header=true;
	
	public CustomGrid(Context context) {
		super(context);
		init(context);
	}

	public CustomGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void addHeaders(String[] hdrs,int widths[]) {
		if (headerView!=null) {
			// Remove old header if there is one
			removeHeaderView(headerView);
			headerView=null;
		}
		// Add new headers using new settings
		GridRow row = new GridRow(_ctx);
		row.setTextHeight(textHeight);
		row.setCellWidths(widths);
		row.setCells(hdrs);
		row.setBackgroundResource(R.color.gridheader);
		addHeaderView(row);
		headerView=row;
	}
	
	private void init(Context ctx) {
		setDivider(null);
		textHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,16,getResources().getDisplayMetrics());
		_ctx = ctx;

		// Forcing scrolling 
		gestureDetector = new GestureDetector(_ctx, new GestureDetector.OnGestureListener() {
			// Implement forced horizontal scrolling
			@Override
			public void onLongPress(MotionEvent e) {
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// There is no horizontal scrolling when all columns fit in the view.
				if ( total_width < getWidth() ) {
					// data narrower than the display panel.
					return false;
				}
				
				// Casting to int turns a move of under one pixel into zero, so such moves are
				// skipped.
				if ( distanceX >= 0.99 || distanceX < -0.99 ) {
				
					// scroll horizontally.  Limit as needed.
					int delta_x = (int)distanceX;
					// so_x is kept within 0..total_width-getWidth(). For example, total_width
					// 1000, width 600, so_x 380 and distanceX 50 give delta_x 20, leaving so_x at
					// 400.
					if ( delta_x < 0 && so_x + delta_x < 0 ) {
						delta_x = -so_x;
					}
					if ( delta_x > 0 && so_x + delta_x >= total_width-getWidth() ) {
						delta_x = total_width - getWidth() - so_x;
					}
					scrollBy( delta_x, 0 );
					so_x += delta_x;
				}
				// Returning false leaves the touch to ListView, which still scrolls vertically.
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) {
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		});
		
		// Feed touches to the gesture detector so horizontal scrolls are handled.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent( event );
			}
		});
	}
	
	/**
	 * Converts sp to pixels. Call this before setData or addHeaders, since both measure and lay
	 * out rows with this height.
	 */
	public void setTextHeightSP(int h) {
		textHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,h,getResources().getDisplayMetrics());
	}
	
	/**
	 * data needs at least one row, and no row may have more cells than data[0]; otherwise this
	 * throws.
	 */
	public void setData(String[][] d,boolean useHeaders) {
		data = d;
		
		has_header=useHeaders;
		
		Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setColor(Color.BLACK);
        pnt.setTextAlign(Paint.Align.LEFT);
        pnt.setTextSize(textHeight);
        
        // Find the widest item in each column.
        widths = new int[ data[0].length ];
        int w;
        
        for( int i=0;i<data.length;i++ ) {
        	for( int j=0;j < data[i].length;j++ ) {
        		w = (int)pnt.measureText( data[i][j] );

        		if ( w > widths[j] ) {
    				widths[j] = w;
        		}
        	}
        }
        
        total_width = 0;
        for( int j=0;j<widths.length;j++ ) {
        	// Each column gets 6 px of extra space. Widths 40 and 60 with no padding give a
        	// total_width of 112.
        	total_width += widths[j] + 6;
        }
       	total_width += getPaddingLeft() + getPaddingRight();

    	if (has_header) {
    		addHeaders( data[0], widths );
            // data[0] was used to make headers. Remove it for the list
    		dummy_data = new String[ data.length-1 ];
    	}
    	else 
    	{
    		dummy_data = new String[ data.length ];
    	}
        // dummy_data only sets the row count; getView reads the cells from data.
        setAdapter( new CellAdapter( _ctx, 0, data, dummy_data ) );
        resetScroll();
	}
	
	@Override
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		// The scroll limit depends on getWidth(), so the offset goes back to 0 whenever the size
		// changes.
		resetScroll(); // e.g. orientation changes
	}
	
	private void resetScroll() {
        so_x = 0;
        scrollTo( 0, 0 );
	}
	
	public class CellAdapter extends ArrayAdapter<String> {
		
		private int layid;
		private Context ctx;
		
		public CellAdapter(Context context, int textViewResourceId, String[][] data, String[] dummy) {
			super(context, textViewResourceId, dummy);
			ctx = context;
			layid = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps the text height and cell widths it was given when it was
			// created.
			GridRow gr = (GridRow)convertView;
			if ( gr == null ) {
				gr = new GridRow( ctx );
				gr.setTextHeight( textHeight );
				gr.setCellWidths( widths );
			}

        	if (has_header) {
        		// Add 1 to position because my dummy array is not as big as my real data (i.e. when I have headers)
        		gr.setCells( data[position+1]);
        	}
        	else {
        		gr.setCells( data[position]);
        	}

			// Row colours alternate by list position, starting with normalrow at position 0.
			if ( position % 2 == 0 )
        		gr.setBackgroundResource( R.color.normalrow );
        	else
        		gr.setBackgroundResource( R.color.otherrow );
        	
			return gr;
		}
	}
}
