/*
 * A frame layout that acts as a Checkable by forwarding its check state to the first Checkable
 * view found inside it. The search runs once, in onFinishInflate. Until then, setChecked, toggle
 * and setCheckBoxVisible do nothing and isChecked reports false. Views added after inflation are
 * never considered.
 */
package com.ralrorel.ralrorel.enterprise.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class FrameLayoutCheckable extends FrameLayout implements Checkable{
	
	private Checkable checkableControl;
	
	public FrameLayoutCheckable (Context context){
		super(context, null);
	}
	
	public FrameLayoutCheckable (Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public FrameLayoutCheckable(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setChecked(boolean checked) {
		
		if (checkableControl != null){
			checkableControl.setChecked(checked);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkableControl = getCheckableChildren(this);		
	}
	
	/**
	 * Searches depth-first, pre-order: a view that is itself Checkable wins before any of its
	 * children. The layout itself is skipped so it never delegates to itself. Returns null when no
	 * Checkable view exists anywhere below v.
	 */
	private Checkable getCheckableChildren(View v){
		
		Checkable res = null;
		
		if (v instanceof Checkable && v != this){		
			res = (Checkable) v;
		}
				
		if (res == null && v instanceof ViewGroup){
			ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++){
				res = getCheckableChildren(vg.getChildAt(i));
				if (res != null)
					return res;
			}
		}
		
		return res;
	}

	@Override
	public boolean isChecked() {
			
		return checkableControl != null ? checkableControl.isChecked() : false ;
	}

	@Override
	public void toggle() {
		if (checkableControl != null){
			checkableControl.toggle();
		}
	}
	
	public void setCheckBoxVisible(boolean visible){
		
		if (checkableControl != null && checkableControl instanceof View){
			((View)checkableControl).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}
