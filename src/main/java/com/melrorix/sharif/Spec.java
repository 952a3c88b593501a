/*
 * Mutable holder of public fields with no logic. Its arrays get fixed lengths (20, 38, 75 by 75,
 * 16) at construction, independent of count fields such as n_align.
 */
package com.melrorix.sharif;

public final class Spec
{
    public int version;
    public int rs_data_length;
    public int rs_fec_length;
    public int capacity;
    public int parts;
    public int n_symbols;
    public int M, N;
    public int color_mode;
    public int n_align;
    public int[] align_row = new int[20];
    public int[] align_col = new int[20];
    public boolean[] bNegativeAlignment = new boolean[20];
    public int n_cross_timing_h, n_cross_timing_v;
    public byte robustness;
    
    public short[] ring_capacity = new short[38];
    
	public boolean bUnwritable [][] = new boolean[75][75];
	
	public int cross_timing_h[] = new int[16], cross_timing_v[] =new int[16];

}
