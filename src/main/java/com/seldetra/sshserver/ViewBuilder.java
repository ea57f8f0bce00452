package com.seldetra.sshserver;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ViewBuilder {

	/**
	 * StateListDrawable uses the first entry whose states match, so the positive state id must
	 * come first. paramDrawable2 shows in that state and paramDrawable1 otherwise.
	 */
	public static StateListDrawable stateDrawable(Drawable paramDrawable1, Drawable paramDrawable2)
	{
		StateListDrawable localStateListDrawable = new StateListDrawable();
		localStateListDrawable.addState(new int[] { 16842919 }, paramDrawable2);
		localStateListDrawable.addState(new int[] { -16842919 }, paramDrawable1);
		return localStateListDrawable;
	}

	public static CheckBox checkBox(Context paramActivity, String paramString, boolean paramBoolean)
	{
		CheckBox localCheckBox = new CheckBox(paramActivity);
		localCheckBox.setText(paramString);
		localCheckBox.setChecked(paramBoolean);
		return localCheckBox;
	}

	public static EditText numberEditText(Context paramActivity, int paramInt1, int paramInt2)
	{
		EditText localEditText = new EditText(paramActivity);
		// paramInt1 is the initial number shown. paramInt2 is passed to MaxLengthInputFilter, and
		// setFilters replaces any filters set earlier.
		localEditText.setText(paramInt1+"");
		localEditText.setSingleLine();
		localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		localEditText.getBackground().setAlpha(255);
	    InputFilter[] allowedLength = new InputFilter[1];
	    allowedLength[0] = new MaxLengthInputFilter(paramInt2);
	    localEditText.setFilters(allowedLength);
		return localEditText;
	}

	public static LinearLayout linearLayout(Context paramActivity)
	{
		LinearLayout localLinearLayout = new LinearLayout(paramActivity);
		// 1 is LinearLayout.VERTICAL.
		localLinearLayout.setOrientation(1);
		return localLinearLayout;
	}

	public static LinearLayout iconButtonRow(Context pa, String title, int iconNormal, int iconPressed, View.OnClickListener onClickListener)
	{
		LinearLayout linearLayout = new LinearLayout(pa);
		linearLayout.setOrientation(1);
		// In these layout params, -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-2, -2);
		localLayoutParams.setMargins(0, 0, 0, 0);
		linearLayout.setLayoutParams(localLayoutParams);
		linearLayout.setPadding(0, 0, 0, 0);
		
		
		ImageButton imageButton = new ImageButton(pa);
		imageButton.setId(101);
		LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(-1, -2, 1.0F);
		localLayoutParams1.setMargins(0, 0, 0, 0);
		localLayoutParams1.gravity = Gravity.CENTER_VERTICAL;
		imageButton.setLayoutParams(localLayoutParams1);
		imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Alpha 0 hides the button background so only the icon drawable shows.
		imageButton.getBackground().setAlpha(0);
		
		StateListDrawable listDrawable = new StateListDrawable();
		// Same state order as stateDrawable: iconPressed goes with the positive state id and
		// iconNormal with its negation.
		listDrawable.addState(new int[] { 16842919 }, pa.getResources().getDrawable(iconPressed));
		listDrawable.addState(new int[] { -16842919 }, pa.getResources().getDrawable(iconNormal));
		imageButton.setImageDrawable(listDrawable);
		imageButton.setPadding(0, 0, 0, 0);
		
		
		imageButton.setOnClickListener(onClickListener);
		
		
		TextView textView = new TextView(pa);
		textView.setText(title);
		textView.setGravity(Gravity.CENTER);
		// The label gets the same listener, so tapping the text acts like tapping the icon.
		textView.setOnClickListener(onClickListener);

		textView.setPadding(0, 0, 0, 0);

		linearLayout.addView(imageButton);
		linearLayout.addView(textView);
		

		return linearLayout;
	}

	public static TextView textView(Context pa, String tx) {
		TextView localTextView = new TextView(pa);
		localTextView.setText(tx);
		return localTextView;
	}

	public static LinearLayout horizontalLayout(Context paramActivity)
	{
		LinearLayout localLinearLayout = new LinearLayout(paramActivity);
		localLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		localLinearLayout.setOrientation(0);
		return localLinearLayout;
	}

	public static TextView largeTextView(Context pa, String title)
	{
		TextView localTextView = new TextView(pa);
		// Adds 4 to the size returned by getTextSize.
		localTextView.setTextSize(4.0F + localTextView.getTextSize());
		localTextView.setText(title);
		return localTextView;
	}
	
	public static EditText editText(Context paramActivity, String paramString)
	  {
	    EditText localEditText = new EditText(paramActivity);
	    // String.valueOf turns a null argument into the text "null".
	    localEditText.setText(String.valueOf(paramString));
	    localEditText.setSingleLine();
	    localEditText.getBackground().setAlpha(255);
	    return localEditText;
	  }

	public static LinearLayout buttonBarSpacer(Context paramActivity)
	{
		LinearLayout localLinearLayout = new LinearLayout(paramActivity);
		// A base width of 1 with weight 1.0 lets this layout take a share of the spare row width.
		// -16777216 is opaque black.
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(1, -1, 1.0F);
		localLayoutParams.setMargins(0, 0, 0, 0);
		localLinearLayout.setLayoutParams(localLayoutParams);
		localLinearLayout.setBackgroundColor(-16777216);
		return localLinearLayout;
	}

	public static Button hiddenButton(Context paramActivity) {
		Button localButton = new Button(paramActivity);
		localButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
		localButton.setText("temp");
		localButton.getBackground().setAlpha(255);
		// INVISIBLE keeps the button's space in the layout, so with weight 1.0 it still takes its
		// share of the row.
		localButton.setVisibility(View.INVISIBLE);
		return localButton;
	}

	public static Button button(Context paramActivity)
	{
		Button localButton = new Button(paramActivity);
		localButton.setId(101);
		localButton.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
		localButton.getBackground().setAlpha(255);
		return localButton;
	}

	public static ScrollView scrollView(Context paramActivity)
	{
		return new ScrollView(paramActivity);
	}
}
