/*
 * Shows the driver's profile card in the menu: name, car number, crew code, car info, a referral
 * code with a share button, and the rating. update() rebuilds every field from Core, DriverInfo's
 * static fields and PriorityStorage. While resumed, the fragment is registered as the update
 * listener of PriorityStorage and DriverInfo, and it clears both in onPause. Their changes call
 * update(Object), which just redraws.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.MenuProfilePanel;

public class MenuProfileFragment extends CommonFragment implements UpdateValueListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu_profile, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This class defines no onClick, so the profile click handler comes from CommonFragment.
		view.findViewById(R.id.ll_profile).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
		PriorityStorage.INSTANCE.setUpdateRatingValueListener(this);
		DriverInfo.setUpdateDriverInfoListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PriorityStorage.INSTANCE.setUpdateRatingValueListener(null);
		DriverInfo.setUpdateDriverInfoListener(null);
	}

	@Override
	public void update() {
		// Listener calls can come when the fragment has no view, and then nothing is drawn.
		if (getView() == null)
			return;
		
		LinearLayout llProfile = getView().findViewById(R.id.ll_profile);
		DriverInfo drvInfo = Core.getTaximeterData().getDrvInfo();

		setTextInTextView(llProfile.findViewById(R.id.title), drvInfo.getDrvName());
		setTextInTextView(llProfile.findViewById(ru.taxi.id9902.R.id.textCarNumber), DriverInfo.carGosnumber);

		// Without an activity the crew and car rows are hidden rather than filled.
		if (getActivity() != null) {
			setTextInTextView(llProfile.findViewById(R.id.crew),
					getActivity().getString(R.string.crew).concat(": ").concat(DriverInfo.crewCode));
			SpannableStringBuilder info = drvInfo.getInfoForPanel(getActivity());
			// The car row is hidden when the panel info is empty.
			setViewVisibility(R.id.car, !info.toString().isEmpty());
			setTextInTextView(llProfile.findViewById(R.id.car), info.toString());
		} else {
			setViewVisibility(R.id.car, false);
			setViewVisibility(R.id.crew, false);
		}

		SpannableStringBuilder refCode = new SpannableStringBuilder(DriverInfo.refCode);
		// The span covers only the code, so in the joined "title: code" text only the code is
		// bold.
		refCode.setSpan(new StyleSpan(Typeface.BOLD), 0, refCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableStringBuilder refCodeTitle = new SpannableStringBuilder(Core.getString(R.string.s_my_code));
		// An empty code hides both the code row and the share icon, though the text is still set.
		setViewVisibility(R.id.refCode, !DriverInfo.refCode.isEmpty());
		setViewVisibility(R.id.imageViewShare, !DriverInfo.refCode.isEmpty());
		setTextInTextView(llProfile.findViewById(R.id.refCode), refCodeTitle.append(": ").append(refCode));
		// The listener is set again on every update and shares the current code as plain text
		// through a chooser.
		llProfile.findViewById(R.id.imageViewShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, DriverInfo.refCode);
				startActivity(Intent.createChooser(sendIntent, Core.getString(R.string.s_share)));
			}
		});

		// A rating of 0 or below hides both the bar and the value text, which is the rating
		// wrapped as " (value)".
		float ratingValue = PriorityStorage.INSTANCE.getRating();
		((RatingBar) llProfile.findViewById(R.id.ratingBar)).setRating(PriorityStorage.INSTANCE.getRating());
		String stringRatingValue = " (".concat(Utils.flt2Str(PriorityStorage.INSTANCE.getRating())).concat(")");
		setTextInTextView(llProfile.findViewById(R.id.ratingValue), stringRatingValue);
		setViewVisibility(R.id.ratingValue, ratingValue > 0);
		setViewVisibility(R.id.ratingBar, ratingValue > 0);

        ((MenuProfilePanel) getView().findViewById(R.id.menu_profile_panel)).update(getActivity());
	}

	@Override
	public void update(Object value) {
		// The value is ignored; every change triggers a full redraw.
		update();
	}
}
