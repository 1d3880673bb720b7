package com.brivanix.kuaiya.ui.activity.recordtool.data;

/**
 * Holds an index with start and end integers, set once by the constructor.
 */
public class SoundSegment {

	
	public int index;
	public int start;
	public int end;
	
	public SoundSegment(int index, int start, int end){
		this.index = index;
		this.start = start;
		this.end = end;
	}
}
