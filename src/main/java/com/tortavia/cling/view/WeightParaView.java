/*
 * A scrolling panel that inflates one layout holding a measuring indicator and rows of
 * body-composition readings, and keeps references to each row's text views. Construction binds
 * every view and leaves the panel in the measuring state. Callers then toggle the indicator with
 * startMeasuring and stopMeasuring and push readings through the setters, each of which writes its
 * number as plain text into one bound view.
 */
package com.tortavia.cling.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tortavia.cling.R;

public class WeightParaView extends ScrollView {
	/**
	 * The progress bar and the measuring text together make up the indicator that startMeasuring
	 * and stopMeasuring switch between animated and still.
	 */
	private ProgressBar measuringProgress;
	private TextView measuringText;
	/**
	 * Fields come in Value/Standard pairs per metric and are bound once in initView; they are null
	 * until then, so the setters depend on construction having finished.
	 */
	private TextView weightValue;
	private TextView tip;
	private TextView bmiValue;
	private TextView bmiStandard;
	private TextView bodyFatRateValue;
	private TextView bodyFatRateStandard;
	private TextView visceralFatValue;
	private TextView visceralFatStandard;
	private TextView subcutaneousValue;
	private TextView subcutaneousStandard;
	private TextView basalMetabolismValue;
	private TextView basalMetabolismStandard;
	private TextView bodyMoistureValue;
	private TextView bodyMoistureStandard;
	private TextView rateOfSkeletalMuscleValue;
	private TextView rateOfSkeletalMuscleStandard;
	private TextView boneMassValue;
	private TextView boneMassStandard;
	private TextView proteinValue;
	private TextView proteinStandard;
	private TextView bodyAgeValue;
	private TextView bodyAgeStandard;
	private TextView muscleMassValue;
	private TextView muscleMassStandard;
	private TextView toFatWeightValue;
	private TextView toFatWeightStandard;
	private TextView bodyTypeStandard;
	private TextView fatBurnHeartRateValue;
	private TextView fatBurnHeartRateStandard;
	private TextView healthIndexValue;
	private TextView healthIndexStandard;
	
	/**
	 * Each constructor calls initView after super, so an instance built in code or inflated from
	 * XML has its child layout and view fields ready before any setter runs.
	 */
	public WeightParaView(Context context) {
		super(context);
		initView(context);
	}

	public WeightParaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public WeightParaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with a null parent means the root's XML layout params are not resolved against
		// this ScrollView; addView then makes it the single direct child a ScrollView allows.
		View view = LayoutInflater.from(context).inflate(
				R.layout.weight_para_view_layout, null);
		this.addView(view);

		// Every id here must exist in weight_para_view_layout; a missing one leaves its field null
		// and the matching setter would throw NullPointerException.
		tip = view.findViewById(R.id.tv_weight_para_tip);
		weightValue = view.findViewById(R.id.tv_weight_value);
		bmiValue = view.findViewById(R.id.bmi_value);
		bmiStandard = view.findViewById(R.id.bmi_standard);
		bodyFatRateValue = view.findViewById(R.id.body_fat_rate_value);
		bodyFatRateStandard = view.findViewById(R.id.body_fat_rate_standard);
		visceralFatValue = view.findViewById(R.id.visceral_fat_value);
		visceralFatStandard = view.findViewById(R.id.visceral_fat_standard);
		subcutaneousValue = view.findViewById(R.id.subcutaneous_value);
		subcutaneousStandard = view.findViewById(R.id.subcutaneous_standard);
		basalMetabolismValue = view.findViewById(R.id.basal_metabolism_value);
		basalMetabolismStandard = view.findViewById(R.id.basal_metabolism_standard);
		bodyMoistureValue = view.findViewById(R.id.body_moisture_value);
		bodyMoistureStandard = view.findViewById(R.id.body_moisture_standard);
		rateOfSkeletalMuscleValue = view.findViewById(R.id.rate_of_skeletal_muscle_value);
		rateOfSkeletalMuscleStandard = view.findViewById(R.id.rate_of_skeletal_muscle_standard);
		boneMassValue = view.findViewById(R.id.bone_mass_value);
		boneMassStandard = view.findViewById(R.id.bone_mass_standard);
		proteinValue = view.findViewById(R.id.protein_value);
		proteinStandard = view.findViewById(R.id.protein_standard);
		bodyAgeValue = view.findViewById(R.id.body_age_value);
		bodyAgeStandard = view.findViewById(R.id.body_age_standard);
		muscleMassValue = view.findViewById(R.id.muscle_mass_value);
		muscleMassStandard = view.findViewById(R.id.muscle_mass_standard);
		toFatWeightValue = view.findViewById(R.id.to_fat_weight_value);
		toFatWeightStandard = view.findViewById(R.id.to_fat_weight_standard);
		bodyTypeStandard = view.findViewById(R.id.body_type_standard);
		fatBurnHeartRateValue = view.findViewById(R.id.fat_burn_heart_rate_value);
		fatBurnHeartRateStandard = view.findViewById(R.id.fat_burn_heart_rate_standard);
		healthIndexValue = view.findViewById(R.id.health_index_value);
		healthIndexStandard = view.findViewById(R.id.health_index_standard);
		
		
		measuringProgress = (ProgressBar) view
				.findViewById(R.id.progressbar_measuring);
		measuringText = view.findViewById(R.id.tv_measuring);
		// A freshly built panel therefore shows the animated indicator and the measuring text
		// until stopMeasuring is called.
		startMeasuring();
	}

	/**
	 * Only the progress drawable and text visibility change, so start and stop can be called
	 * repeatedly in any order, with the last call deciding what is shown.
	 */
	public void startMeasuring() {
		measuringProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.weight_progbar_anim));
		measuringText.setVisibility(View.VISIBLE);
	}

	/**
	 * GONE rather than INVISIBLE makes the measuring text give up its layout space instead of
	 * leaving a blank gap.
	 */
	public void stopMeasuring() {
		measuringProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.weight_progbar_still_bg));
		measuringText.setVisibility(View.GONE);
	}
	
	
	/**
	 * Measurement is passed straight to ScrollView with no custom sizing.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Setters write the raw number via String.valueOf with no rounding or units, so 23f shows
	 * "23.0" and 0.0001f shows "1.0E-4".
	 */
	public void setBMI(float value) {
		this.bmiValue.setText(String.valueOf(value));
	}

	public void setBasalMetabolismValue(float value) {
		this.basalMetabolismValue.setText(String.valueOf(value));
	}

	public void setBodyAgeValue(float value) {
		this.bodyAgeValue.setText(String.valueOf(value));
	}

	public void setBodyFatRateValue(float value) {
		this.bodyFatRateValue.setText(String.valueOf(value));
	}

	public void setBodyMoistureValue(float value) {
		this.bodyMoistureValue.setText(String.valueOf(value));
	}

	/**
	 * The only setter taking text; the string is shown as given, with no formatting.
	 */
	public void setBodyTypeStandard(String standard) {
		this.bodyTypeStandard.setText(standard);
	}

	public void setBoneMassValue(float value) {
		this.boneMassValue.setText(String.valueOf(value));
	}

	public void setFatBurnHeartRateValue(float value) {
		this.fatBurnHeartRateValue.setText(String.valueOf(value));
	}

	public void setHealthIndexValue(float value) {
		this.healthIndexValue.setText(String.valueOf(value));
	}

	public void setMuscleMassValue(float value) {
		this.muscleMassValue.setText(String.valueOf(value));
	}

	public void setProteinValue(float value) {
		this.proteinValue.setText(String.valueOf(value));
	}

	public void setRateOfSkeletalMuscleValue(float value) {
		this.rateOfSkeletalMuscleValue.setText(String.valueOf(value));
	}

	public void setSubcutaneousValue(float value) {
		this.subcutaneousValue.setText(String.valueOf(value));
	}

	public void setToFatWeightValue(float value) {
		this.toFatWeightValue.setText(String.valueOf(value));
	}

	public void setVisceralFatValue(float value) {
		this.visceralFatValue.setText(String.valueOf(value));
	}

	/**
	 * Unlike the float setters this takes a double, so a float widened on the way in prints its
	 * full double expansion, e.g. 65.3f shows "65.30000305175781".
	 */
	public void setWeightValue(double value) {
		this.weightValue.setText(String.valueOf(value));
	}
	
	
}
