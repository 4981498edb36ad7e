/*
 * Edits one date-time value through two dialogs, one for the day and one for the hour and minute.
 * Both listeners copy selectedDate into a Calendar, change only their own fields and store the
 * result back, so the two picks can come in any order and each keeps the other's part. getData
 * formats selectedDate, and setData fills it and both labels from two JSON strings.
 */
package com.zalvafen.isalehall.inputs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceTimeInputViewController extends InputViewController 
{
	TextView textInstallStartDate;
	TextView textInstallStartTime;
	TextView textInstallEndDate;
	TextView textInstallEndTime;	
	TextView textLabel;
	
	/**
	 * Starts at the current time, so getData returns a value even before anything is picked.
	 */
	Date selectedDate = new Date();
	
	TimePickerDialog.OnTimeSetListener onInstallStartTimeSelected = new TimePickerDialog.OnTimeSetListener() 
	{	
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			// Copying the current selection keeps the chosen day: picking 14:30 over 10:00 changes
			// only hour and minute.
			Calendar cale = Calendar.getInstance();
			
			if ( selectedDate != null )
				cale.setTime(selectedDate);
			
			// Seconds and milliseconds are kept from the earlier value, so getData can report
			// non-zero seconds.
			cale.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cale.set(Calendar.MINUTE, minute);
			
			selectedDate = cale.getTime();
			
			textInstallStartTime.setText(new SimpleDateFormat("HH:mm").format(selectedDate));			
		}
	}; 
	
	DatePickerDialog.OnDateSetListener onInstallStartDateSelected = new DatePickerDialog.OnDateSetListener() 
	{	
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			Calendar cale = Calendar.getInstance();
			
			if ( selectedDate != null )
				cale.setTime(selectedDate);
			
			cale.set(Calendar.YEAR, year);
			// DatePicker months are zero-based like Calendar.MONTH, so the value is stored
			// unchanged.
			cale.set(Calendar.MONTH, monthOfYear);
			cale.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	
			selectedDate = cale.getTime();
			
			textInstallStartDate.setText(new SimpleDateFormat("yyyy年M月d日").format(selectedDate));
		}		
	};
		
	public ServiceTimeInputViewController(Context context, ActionFormData inputData) 
	{
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) 
	{
		View inputView = inflater.inflate(R.layout.action_input_servicetime, null);
				
		textInstallStartDate = (TextView)inputView.findViewById(R.id.text_install_startdate);
		textInstallStartTime = (TextView)inputView.findViewById(R.id.text_install_starttime);
		textLabel = (TextView)inputView.findViewById(R.id.text_label);
		textLabel.setText(inputData.label);
		
		textInstallStartDate.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				Calendar cale = Calendar.getInstance();
				
				if ( selectedDate != null )
					cale.setTime(selectedDate);
				
				// The dialog opens on the current selection, or on today if there is none.
				DatePickerDialog dlg = new DatePickerDialog(getContext(), 
						onInstallStartDateSelected, 
						cale.get(Calendar.YEAR), 
						cale.get(Calendar.MONTH), 
						cale.get(Calendar.DAY_OF_MONTH));
				
				dlg.show();
			}
		});
		
		textInstallStartTime.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				Calendar cale = Calendar.getInstance();
				
				if ( selectedDate != null )
					cale.setTime(selectedDate);
				
				TimePickerDialog dlg = new TimePickerDialog(getContext(), 
						onInstallStartTimeSelected, 
						cale.get(Calendar.HOUR_OF_DAY), 
						cale.get(Calendar.MINUTE),
						true);
				
				dlg.show();
			}
		});
		
		return inputView;
	}

	@Override
	public Object getData() 
	{
		// The label formats differ from this one; only this string is returned as the field's
		// data.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(selectedDate);
	}
	
	@Override
	public String checkDataError(InputGroupController group) 
	{
		if ( getInputData().required )
		{
			// selectedDate always holds a time, so the labels tell whether date and time were set.
			if ( textInstallStartDate.getText().length() == 0 || textInstallStartTime.getText().length() == 0 )
				return "请填写安装时间";
		}
		
		return null;
	}

	@Override
	public void setData(Object data) 
	{
		if ( data == null || data instanceof JSONObject == false )
			return;
		
		JSONObject jsobj = (JSONObject)data;
		
		try {
			// The two strings are joined with a space and must match yyyy-MM-dd HH:mm:ss; if
			// parsing fails the exception is swallowed and selectedDate and the labels stay as
			// they were.
			String date = jsobj.getString("ContainerDate");
			String time = jsobj.getString("StartTime");
			String fullDateStr = date + " " + time;
			selectedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fullDateStr);
			// The labels show the raw JSON strings rather than the picker formats, which keeps
			// them non-empty for checkDataError.
			textInstallStartDate.setText(date);
			textInstallStartTime.setText(time);
		} catch (Exception e) {
			;
		}
		
	}

}
