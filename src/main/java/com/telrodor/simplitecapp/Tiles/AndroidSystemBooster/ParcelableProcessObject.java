/*
 * Holds one process's figures (process id, user id, CPU share, memory size and a ratio) as a list
 * item that can be sent through an Android Parcel. Each numeric setter stores the raw value,
 * formats it as text and pushes that text into a slot of the inherited item: slot 0 is the ratio,
 * 1 memory and 2 CPU. The two label setters feed the inherited subtitle and description.
 * writeToParcel and readFromParcel must keep the same field order after the parent's data, because
 * fields are read back by position.
 */
package com.telrodor.simplitecapp.Tiles.AndroidSystemBooster;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.telrodor.simplitecapp.GUI.ParcelableObject;
import com.telrodor.simplitecapp.format.ByteSizeFormatter;

public class ParcelableProcessObject extends ParcelableObject {
	
	
    private int processId = 0;
	private int userId = -1;
	
	private String usageLabel = "";
	private String detailLabel = "";
	
    // CPU Infos
    private float cpuPercent = 0;
    private String cpuPercentText = "-"; 

    // Memory Infos
    private float memoryBytes = 0;
    private String memoryText = "-";

    // CPU Ratio
    private float ratioPercent = -1;
    private String ratioText = "-";
    
    /**
     * A one-element array so the flag can go through writeBooleanArray and be read back into this
     * same array by readBooleanArray, which needs the written length to match.
     */
    private boolean[] enabledFlags = new boolean[]{true};


    public int getProcessId()
    {
    	return this.processId;
    }
    
    public void setProcessId(int processId)
    {
    	this.processId = processId;
    }
    
    public int getUserId()
    {
    	return this.userId;
    }
    
    public void setUserId(int userId)
    {
    	this.userId = userId;
    }
    
    public String getUsageLabel()
    {
    	return this.usageLabel;
    }
    
    public void setUsageLabel(String label)
    {
    	this.usageLabel = label;
    	setSubtitle(this.usageLabel);
    }
    
    public String getDetailLabel()
    {
    	return this.detailLabel;
    }
    
    public void setDetailLabel(String label)
    {
    	this.detailLabel = label;
    	setDescription(this.detailLabel);
    }
    
    public float getCpuPercent()
    {
    	return this.cpuPercent;
    }
    
    public void setCpuPercent(float percent)
    {
        this.cpuPercent = percent;
        // Out-of-range values show "-" in slot 2, but cpuPercentText keeps its earlier text, so
        // the parceled text can differ from what is shown.
        if(this.cpuPercent <= 0 || this.cpuPercent >= 100){
        	setCpuPercentText("-");
        } else {
        	this.cpuPercentText = String.format("%.2f %s", this.cpuPercent, "%");
        	// String.format uses the default locale, so in a comma-decimal locale a small share
        	// such as 0.004 becomes "0,00 %". It is shown as "0.01 %" so a running process does
        	// not read as zero.
        	if(this.cpuPercentText.equals("0,00 %")){
        		this.cpuPercentText = "0.01 %";
        	}
        	setCpuPercentText(this.cpuPercentText);
        }
    }
    
    public float getMemoryBytes()
    {
    	return this.memoryBytes;
    }
    
    public void setMemoryBytes(float bytesValue)
    {
    	this.memoryBytes = bytesValue;
    	// The formatted string is kept in memoryText so it survives parceling, and it is also
    	// shown in slot 1.
    	this.memoryText = new ByteSizeFormatter(this.memoryBytes, 1, 1024).getFormattedSize();
    	setMemoryText(this.memoryText);
    }
    

    public float getRatioPercent()
    {
    	return this.ratioPercent;
    }
    
    public void setRatioPercent(float percent)
    {
        // Unlike setCpuPercent, rejected input leaves ratioPercent unchanged, so it can stay at
        // its initial -1. For example, 250 only shows "-", while 12.5 stores 12.5 and shows
        // "12.500 %".
        if(!(percent > 0 && percent < 100)){
        	setRatioText("-");
       } else {
        	this.ratioPercent = percent;
        	this.ratioText = String.format("%.3f %s", this.ratioPercent, "%");
        	setRatioText(this.ratioText);
        }
    }

    public boolean getEnabled()
    {
    	return this.enabledFlags[0];
    }
    
    public void setRatioText(String text)
    {
    	// Null or empty text is ignored, which leaves the slot's current text in place.
    	if(text != null && !text.isEmpty()){
			this.setTextAt(0, text);
    	}
    }
    
    public void setRatioTitle(String text)
    {
    	if(text != null && !text.isEmpty()){
			this.setHintAt(0, text);
    	}
    }
    
    public void setCpuPercentText(String text)
    {
    	if(text != null && !text.isEmpty()){
    		this.setTextAt(2, text);
    	}
    }
    
    public void setCpuPercentTitle(String text)
    {
    	if(text != null && !text.isEmpty()){
    		this.setHintAt(2, text);
    	}
    }
    

    public void setMemoryText(String text)
    {
    	if(text != null && !text.isEmpty()){
    		this.setTextAt(1, text);
    	}
    }
    
    public void setMemoryTitle(String text)
    {
    	if(text != null && !text.isEmpty()){
    		this.setHintAt(1, text);
    	}
    }
    
    public ParcelableProcessObject(){
        super();
    }
    
    public ParcelableProcessObject(String label, Drawable icon, boolean checked, boolean enable){
        // Each item gets its own ProcessActionHandler.
        super(label, icon, new ProcessActionHandler(), checked, 0, 0);
        // This is the value that getEnabled later returns.
        this.enabledFlags[0] = enable;
    }
    
	public ParcelableProcessObject(Parcel parcel){
    	super(parcel);
    	readFromParcel(parcel);
    }
    
    @Override
    public int describeContents()
    {
    	return super.describeContents();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int i)
    {
    	super.writeToParcel(dest, i);
    	
    	// title is an inherited field, written here after whatever the parent itself writes.
    	dest.writeString(this.title);
	    dest.writeInt(this.processId);
	    dest.writeInt(this.userId);
	    dest.writeString(this.usageLabel);
	    dest.writeString(this.detailLabel);
	    
	    dest.writeString(this.cpuPercentText);
	    dest.writeString(this.memoryText);
	    dest.writeString(this.ratioText);
	    
	    dest.writeFloat(this.cpuPercent);
	    dest.writeFloat(this.memoryBytes);
	    dest.writeFloat(this.ratioPercent);
	    
	    dest.writeBooleanArray(this.enabledFlags);
    }
    
    @Override
    protected void readFromParcel(Parcel parcel)
    {
    	super.readFromParcel(parcel);
    	
        this.title = parcel.readString();
        this.processId = parcel.readInt();
        this.userId = parcel.readInt();
        this.usageLabel = parcel.readString();
        this.detailLabel = parcel.readString();
        
        this.cpuPercentText = parcel.readString();
        this.memoryText = parcel.readString();
        this.ratioText = parcel.readString();
        
        this.cpuPercent = parcel.readFloat();
        this.memoryBytes = parcel.readFloat();
        this.ratioPercent = parcel.readFloat();
        
        // Reads into the existing one-element array, so the written array must also have exactly
        // one element.
        parcel.readBooleanArray(this.enabledFlags);
    }
    
    /**
     * Android looks up a static field named CREATOR to rebuild these objects from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new ParcelableProcessObjectCreator();
    
    @SuppressWarnings("unused")
	public void setCpuPercentTitleResource(int resid){
    	// Colour slots follow the same indices as the text and hint slots: 2 for CPU, 1 for memory
    	// and 0 for the ratio.
    	this.setColorAt(2, resid);
    }
    
    @SuppressWarnings("unused")
	public void setMemoryTitleResource(int resid){
    	this.setColorAt(1, resid);
    }
    
    @SuppressWarnings("unused")
	public void setRatioTitleResource(int resid){
    	this.setColorAt(0, resid);
    }
}
