/*
 * Base class for the app's fragments. It logs lifecycle events and keeps myFragmentManager pointed
 * at the hosting activity's support fragment manager, fetched at onAttach, onCreate and onResume
 * and cleared at onDetach. Its view helpers look a view up in getView() and set its visibility,
 * text, checked or enabled state, or a click listener routed to onClick. They do nothing when the
 * view tree, the view or the expected view type is missing. Back-key handling goes either to a
 * registered BackKeyListener or to the fragment last placed by replaceFragment.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public abstract class CommonFragment extends Fragment implements View.OnClickListener, UpdateListener {

	public interface BackKeyListener{
		boolean backKeyDown();
	}

	/**
	 * Set by replaceFragment; backKeyDownCurrentFragment forwards the back key to it.
	 */
	private CommonFragment currentFragment = null;
	private BackKeyListener backKeyListener = null;
	/**
	 * Null before attach and after onDetach. replaceFragment uses it without a check, so it must
	 * only be called while attached.
	 */
	protected FragmentManager myFragmentManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Logger.info("onCreate " + this.getClass());
		
		super.onCreate(savedInstanceState);
		if(getActivity() != null){
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
		
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		
		super.onViewCreated(v, savedInstanceState);
		
	}
	
	public void setBackKeyListener(BackKeyListener backKeyListener) {
		this.backKeyListener = backKeyListener;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null){
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(getActivity() != null){
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
		
		Logger.info("onAttach " + this.getClass());
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Logger.info("onDetach " + this.getClass());
		this.myFragmentManager = null;

	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("onDestroy " + this.getClass());
	}
	
	/**
	 * Empty default. Subclasses override it to receive the clicks wired by
	 * setOnClickListenerInViewById.
	 */
	@Override
	public void onClick(View v){

	}

	protected boolean backKeyDownCurrentFragment(){

		if(currentFragment != null)
			return currentFragment.backKeyDown();

		return false;
	}

	/**
	 * Returns false, meaning not handled, when no listener is registered.
	 */
	public boolean backKeyDown(){
		if(backKeyListener != null)
			return backKeyListener.backKeyDown();

		return false;
	}
	
	protected void setViewVisibility(int viewId, boolean isVisible){
		if(getView() != null)
			setViewVisibility(getView().findViewById(viewId), isVisible);
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
	 */
	protected void setViewVisibility(View view, boolean isVisible){
		if(view != null){
			view.setVisibility(isVisible
					? View.VISIBLE
					: View.GONE);
		}
	}

	protected void setCheckBoxChecked(int viewId, boolean checked){
		if(getView() != null){
			View v = getView().findViewById(viewId);
			if(v instanceof CheckBox){
				((CheckBox)v).setChecked(checked);
			}
		}
	}
	
	/**
	 * getString needs the fragment to be attached to a context.
	 */
	protected void setTextInTextView(int viewId, int textId){
		setTextInTextView(viewId, getString(textId));
	}
	
	protected void setTextInTextView(int viewId, String text){

		if(getView() != null){
			setTextInTextView(getView().findViewById(viewId), text);
		}

	}
	
	protected void setTextInTextView(View view, String text){

		if(view instanceof TextView){
			((TextView)view).setText(text);
		}

	}

	protected void setTextOrGoneInTextView(int viewId, String text){
		if(getView() != null){
			View view = getView().findViewById(viewId);

			if(view instanceof TextView){
				// Visibility follows the text: empty text hides the view, and any other text shows
				// it.
				view.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
				((TextView)view).setText(text);
			}
		}
	}

	protected void setViewEnabled(int viewId, boolean enabled){
		if(getView() != null){

			View view = getView().findViewById(viewId);

			if(view != null)
				view.setEnabled(enabled);

		}
	}

	protected void setTextInTextView(int viewId, CharSequence cs){
		if(getView() != null){
			View view = getView().findViewById(viewId);

			if(view instanceof TextView){
				((TextView)view).setText(cs);
			}
		}
	}
	
	protected void setTextInTextView(View view, Spannable s){
		
		if(view instanceof TextView){
			((TextView)view).setText(s);
		}
		
	}
	
	protected void setOnClickListenerInViewById(int viewId){
		View v = null;
		
		if(getView() != null){
			v = getView().findViewById(viewId);
		}
		
		if(v != null){
			v.setOnClickListener(this);
		}
	}

	protected void replaceFragment(int layoutId, CommonFragment fragment, String fragmentTag) {

		FragmentTransaction ft = myFragmentManager.beginTransaction();

		ft.replace(layoutId, fragment, fragmentTag);
		// This allows committing even after the activity has saved its state, at the cost that the
		// change may be lost on restore. The commit runs later, yet currentFragment is set at
		// once.
		ft.commitAllowingStateLoss();

		currentFragment = fragment;
	}
}
