/*
 * Static factories that build Android views in code. Each call returns a new widget with text,
 * layout parameters, weights or pressed-state drawables set, and the caller adds it to a layout.
 * iconButtonRow and button both give their view the id 101.
 */
package com.seldetra.sshserver;

import android.content.Context;
import android.graphics.Color;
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
	 * StateListDrawable uses the first entry whose states match, so the pressed state must come
	 * first. pressed shows in that state and normal otherwise.
	 */
	public static StateListDrawable stateDrawable(Drawable normal, Drawable pressed)
	{
		StateListDrawable localStateListDrawable = new StateListDrawable();
		localStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// The negated attribute matches any state that is not pressed.
		localStateListDrawable.addState(new int[] { -android.R.attr.state_pressed }, normal);
		return localStateListDrawable;
	}

	public static CheckBox checkBox(Context context, String text, boolean checked)
	{
		CheckBox localCheckBox = new CheckBox(context);
		localCheckBox.setText(text);
		localCheckBox.setChecked(checked);
		return localCheckBox;
	}

	public static EditText numberEditText(Context context, int value, int maxLength)
	{
		EditText localEditText = new EditText(context);
		// value is the initial number shown. maxLength is passed to MaxLengthInputFilter, and
		// setFilters replaces any filters set earlier.
		localEditText.setText(value+"");
		localEditText.setSingleLine();
		localEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Alpha 255 keeps the background fully opaque.
		localEditText.getBackground().setAlpha(255);
	    localEditText.setFilters(new InputFilter[] { new MaxLengthInputFilter(maxLength) });
		return localEditText;
	}

	public static LinearLayout linearLayout(Context context)
	{
		LinearLayout localLinearLayout = new LinearLayout(context);
		localLinearLayout.setOrientation(LinearLayout.VERTICAL);
		return localLinearLayout;
	}

	/**
	 * Builds a vertical pair: an icon button over a centered label. Both get the same listener, so
	 * a tap on either fires it. The button background is made fully transparent so that only the
	 * state icon shows.
	 */
	public static LinearLayout iconButtonRow(Context context, String title, int iconNormal, int iconPressed, View.OnClickListener onClickListener)
	{
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		localLayoutParams.setMargins(0, 0, 0, 0);
		linearLayout.setLayoutParams(localLayoutParams);
		linearLayout.setPadding(0, 0, 0, 0);
		
		
		ImageButton imageButton = new ImageButton(context);
		// The same id 101 is used by button(), so a findViewById in a parent holding both returns
		// whichever comes first.
		imageButton.setId(101);
		LinearLayout.LayoutParams localLayoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		localLayoutParams1.setMargins(0, 0, 0, 0);
		localLayoutParams1.gravity = Gravity.CENTER_VERTICAL;
		imageButton.setLayoutParams(localLayoutParams1);
		imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageButton.getBackground().setAlpha(0);
		
		StateListDrawable listDrawable = new StateListDrawable();
		// Same state order as stateDrawable: iconPressed goes with the pressed state and
		// iconNormal with its negation.
		listDrawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(iconPressed));
		listDrawable.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(iconNormal));
		imageButton.setImageDrawable(listDrawable);
		imageButton.setPadding(0, 0, 0, 0);
		
		
		imageButton.setOnClickListener(onClickListener);
		
		
		TextView textView = new TextView(context);
		textView.setText(title);
		textView.setGravity(Gravity.CENTER);
		textView.setOnClickListener(onClickListener);

		textView.setPadding(0, 0, 0, 0);

		linearLayout.addView(imageButton);
		linearLayout.addView(textView);
		

		return linearLayout;
	}

	public static TextView textView(Context context, String text) {
		TextView localTextView = new TextView(context);
		localTextView.setText(text);
		return localTextView;
	}

	public static LinearLayout horizontalLayout(Context context)
	{
		LinearLayout localLinearLayout = new LinearLayout(context);
		localLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		localLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		return localLinearLayout;
	}

	public static TextView largeTextView(Context context, String title)
	{
		TextView localTextView = new TextView(context);
		// getTextSize returns pixels, but setTextSize(float) takes scaled pixels, so density is
		// applied again. For example, 14sp at density 2 reads as 28px, and 28 + 4 = 32 is set as
		// 32sp, which is 64px.
		localTextView.setTextSize(4.0F + localTextView.getTextSize());
		localTextView.setText(title);
		return localTextView;
	}
	
	public static EditText editText(Context context, String text)
	  {
	    EditText localEditText = new EditText(context);
	    // String.valueOf turns a null text into the word "null" and shows it.
	    localEditText.setText(String.valueOf(text));
	    localEditText.setSingleLine();
	    localEditText.getBackground().setAlpha(255);
	    return localEditText;
	  }

	public static LinearLayout buttonBarSpacer(Context context)
	{
		LinearLayout localLinearLayout = new LinearLayout(context);
		// A base width of 1 with weight 1.0 lets this layout take a share of the spare row width.
		LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		localLayoutParams.setMargins(0, 0, 0, 0);
		localLinearLayout.setLayoutParams(localLayoutParams);
		// Fills its share of the row width with black.
		localLinearLayout.setBackgroundColor(Color.BLACK);
		return localLinearLayout;
	}

	public static Button hiddenButton(Context context) {
		Button localButton = new Button(context);
		localButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		localButton.setText("temp");
		localButton.getBackground().setAlpha(255);
		// INVISIBLE keeps the button's weighted space in the layout, unlike GONE, so the row
		// spacing stays as if it were there.
		localButton.setVisibility(View.INVISIBLE);
		return localButton;
	}

	public static Button button(Context context)
	{
		Button localButton = new Button(context);
		localButton.setId(101);
		// With weight 1.0, several of these buttons in one horizontal row share the row width
		// equally.
		localButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		localButton.getBackground().setAlpha(255);
		return localButton;
	}

	public static ScrollView scrollView(Context context)
	{
		return new ScrollView(context);
	}
}
