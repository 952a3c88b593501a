/*
 * Computes the layout of a square or rectangular code grid into a Spec: its size, alignment
 * positions, unwritable cells, optional cross timing marks, per-ring capacity, symbol count and
 * the split of capacity into RS blocks. getSpec must run first, because getSymbolLocation and
 * getHeaderLocation read only what it stores. The mask helpers and base converters are standalone.
 * The two converters that go to bytes leave their result in the shared static fields bin0 and
 * bin1, so a caller must read those fields right after the call.
 */
package com.melrorix.sharif;

public class Distribution {

	/**
	 * Upper bound on data plus fec per block, and the divisor when splitting capacity into data
	 * and fec shares.
	 */
	public static final int data_code_length=255;
	public static final int header_code_length=15;

	/**
	 * Out of 255, the data share used when robustness is 0; the share below is used otherwise.
	 */
	public static final int data_data_length1=177;
	public static final int data_data_length2=155;
	public static final int data_fec_length1=78;
	public static final int data_fec_length2=100;
	public static final int header_fec_length=4;

	/**
	 * Header cell offsets, paired by index with _indx_c; values run 0 to 10, so each of the 36
	 * pairs falls inside the 11x11 center block.
	 */
	public static final int []_indx_r={
		4,5,6,7,
		0,0,0,0,
		3,4,5,6,
		10,10,10,10,
		0,7,10,3,
		1,0,0,0,
		0,0,1,2,
		9,10,10,10,
		10,10,9,8};

	public static final int []_indx_c={
		0,0,0,0,
		3,4,5,6,
		10,10,10,10,
		4,5,6,7,
		7,10,3,0,
		0,0,1,2,
		9,10,10,10,
		10,10,9,8,
		1,0,0,0};

	/**
	 * High and low byte written by ternary2binary and quinary2binary.
	 */
	public static int bin0;
	public static int bin1;

	/**
	 * Returns false, with M and N unset, for versions above 13 other than 30 and 31. Entry k of
	 * the alignment arrays, for k from 0 to n_align-1, sits at index k+5, so align_row and
	 * align_col need n_align+5 slots.
	 */
	public static boolean getSpec(int version,byte robustness,int color_mode,Spec spec){
		int i,j,k,l,m,n,p,s;

		spec.version=version;
		spec.color_mode=color_mode;
		spec.robustness=robustness;
		for(i=0;i<spec.bNegativeAlignment.length;i++){
			spec.bNegativeAlignment[i]=true;
		}

		if(version<=13){
			// Version 5 gives M=N=43 and m=n=21; this falls in the second branch, which puts
			// align_row[5] at 7+4*8/16=9, and (9-21)%2 is 0, so the row is decremented to 8.
			spec.M=spec.N=23+version*4;
			m=(spec.M-1)/2;
			n=(spec.N-1)/2;
			if(spec.N<=35){
				spec.n_align=4;
				spec.align_row[5]=spec.align_col[5]=
						spec.N/6;
			}else if(spec.N<=51){
				spec.n_align=8;
				spec.align_row[9]=spec.align_col[9]=
						4;spec.align_row[5]=
						7+4*(spec.N-35)/16;
				spec.align_col[5]=n;

				// Java's % can be negative, so 2 is added. With every flag true, the row moves
				// when its distance from the center is even.
				i=(spec.align_row[5]-m)%2;
				if(i<0)
					i+=2;
				if((i^(spec.bNegativeAlignment[0]?1:0))!=0)
					spec.align_row[5]--;
			}else{
				spec.n_align=12;
				spec.align_row[13]=spec.align_col[13]=
					4+1*(spec.N-51)/13;
				spec.align_row[9]=8+3*(spec.N-51)/24;
				spec.align_col[9]=n;

				i=(spec.align_row[9]-m)%2;
				if(i<0)
					i+=2;
				if((i^(spec.bNegativeAlignment[4]?1:0))!=0)
					spec.align_row[9]--;
				spec.align_row[5]=spec.align_col[5]=
					13+7*(spec.N-51)/24;
			}

			// Each group of four takes its first entry and places the other three symmetrically
			// about the center: at the corners for diagonal groups and at edge-midpoint positions
			// otherwise. Groups alternate between the two, starting diagonal when n_align is 4 or
			// 12.
			boolean diag=( spec.n_align%8 != 0 );
			for(i=0;i<spec.n_align;i+=4){
				if(diag){
					spec.align_row[1+i+5]=spec.align_col[3+i+5]=spec.align_row[i+5];
					spec.align_row[3+i+5]=spec.align_row[2+i+5]=spec.align_col[2+i+5]=spec.align_col[1+i+5]=spec.N-1-spec.align_col[i+5];
					diag=false;
				}else{
					spec.align_row[3+i+5]=spec.align_col[2+i+5]=spec.align_row[1+i+5]=m;
					spec.align_row[2+i+5]=spec.align_col[1+i+5]=spec.N-1-spec.align_row[i+5];
					spec.align_col[3+i+5]=spec.align_row[i+5];
					diag=true;
				}
			}

		}else{
			switch(version){
			case 30:
				spec.M=27;
				spec.N=69;
				spec.n_align=8;
				spec.align_row[10]=spec.align_row[9]=3;
				spec.align_row[12]=spec.align_row[11]=23;
				spec.align_col[12]=spec.align_col[9]=6;
				spec.align_col[11]=spec.align_col[10]=62;
				spec.align_row[6]=spec.align_row[5]=3;
				spec.align_row[8]=spec.align_row[7]=23;
				spec.align_col[8]=spec.align_col[5]=24;
				spec.align_col[7]=spec.align_col[6]=44;
				break;
			case 31:
				spec.M=13;
				spec.N=35;
				spec.n_align=4;
				spec.align_row[6]=spec.align_row[5]=3;
				spec.align_row[8]=spec.align_row[7]=9;
				spec.align_col[8]=spec.align_col[5]=6;
				spec.align_col[7]=spec.align_col[6]=28;
				break;
			default:
				return false;
			}
			m=(spec.M-1)/2;
			n=(spec.N-1)/2;
		}

		// Center Alignment pattern
		spec.align_row[0]=m-5;
		spec.align_col[0]=n-5;
		spec.align_row[1]=m-5;
		spec.align_col[1]=n+5;
		spec.align_row[2]=m+5;
		spec.align_col[2]=n+5;
		spec.align_row[3]=m+5;
		spec.align_col[3]=n-5;
		spec.align_row[4]=m;
		spec.align_col[4]=n;

		// Compute unwritable areas
		// Unwritable: = {u+a | a is alignment pattern}
		for(i=0;i<spec.bUnwritable.length;i++)
			for(j=0;j<spec.bUnwritable.length;j++)
				spec.bUnwritable[i][j]=false;
		for(k=0;k<spec.n_align;k++)
			for(i=-2;i<=2;i++)
				for(j=-2;j<=2;j++)
					spec.bUnwritable[spec.align_row[k+5]+i][spec.align_col[k+5]+j]=true;
		for(i=m-5;i<=m+5;i++)
			for(j=n-5;j<=n+5;j++)
				spec.bUnwritable[i][j]=true;

		// Cross hair
		spec.n_cross_timing_v=0;
		spec.n_cross_timing_h=0;
		if(spec.robustness==1){
			// Each run of writable cells on the center row, from k to the first unwritable l, gets
			// ceil((l-k)/8) marks spaced 8 apart, each mirrored to N-1-s. For N=23, row 11 blocks
			// first at 6, giving one mark at 3 and 19. The next run starts past a 5-wide block.
			for(k=(spec.N%4==3?0:1);k<n-6;k=l+5+(l%2==0?1:0))
			{
				// look for first unwritable block
				for(l=k;!spec.bUnwritable[m][l];l++);
				i=(l-k)/8+((l-k)%8!=0?1:0);
				j=(l-k)%8/2;
				if(j==0)
					j=3;
				else if(j%2==0)
					j+=1;
				for(p=0;p<i;p++){
					s=k+j+p*8;
					if(spec.bUnwritable[m][s])
						break;
					// A mark directly beside the center block is moved 2 cells outward.
					if(s==n-5-1)
						s-=2;
					spec.cross_timing_h[spec.n_cross_timing_h]=s;
					spec.n_cross_timing_h++;
					spec.cross_timing_h[spec.n_cross_timing_h]=spec.N-1-s;
					spec.n_cross_timing_h++;
				}
			}
			for(k=(spec.M%4==3?0:1);k<m-6;k=l+5+(l%2==0?1:0))
			{
				// look for first unwritable block
				for(l=k;!spec.bUnwritable[l][n];l++);
				i=(l-k)/8+((l-k)%8!=0?1:0);
				j=(l-k)%8/2;
				if(j==0)
					j=3;
				else if(j%2==0)
					j+=1;
				for(p=0;p<i;p++){
					s=k+j+p*8;
					if(spec.bUnwritable[s][n])
						break;
					if(s==m-5-1)
						s-=2;
					spec.cross_timing_v[spec.n_cross_timing_v]=s;
					spec.n_cross_timing_v++;
					spec.cross_timing_v[spec.n_cross_timing_v]=spec.M-1-s;
					spec.n_cross_timing_v++;
				}
			}
		}

		// With cross timing, the whole center row and column and the cells flanking each mark
		// become unwritable, so they drop out of capacity below.
		if(spec.robustness==1){
			for(i=0;i<spec.N;i++)
				spec.bUnwritable[m][i]=true;
			for(i=0;i<spec.M;i++)
				spec.bUnwritable[i][n]=true;
			for(i=0;i<spec.n_cross_timing_h;i++){
				spec.bUnwritable[m-1][spec.cross_timing_h[i]]=true;
				spec.bUnwritable[m+1][spec.cross_timing_h[i]]=true;
			}
			for(i=0;i<spec.n_cross_timing_v;i++){
				spec.bUnwritable[spec.cross_timing_v[i]][n-1]=true;
				spec.bUnwritable[spec.cross_timing_v[i]][n+1]=true;
			}
		}

		// Initialize symbol locations
		m=(Math.min(spec.M,spec.N)+1)/2-1;
		spec.n_symbols=0;
		for(;m>=0;m--)
		{
			spec.ring_capacity[m]=0;
			i=j=m;
			for(;j<spec.N-m-1;j++){
				if(!spec.bUnwritable[i][j]){
					spec.ring_capacity[m]++;
				}
			}
			for(;i<spec.M-m-1;i++){
				if(!spec.bUnwritable[i][j])
					spec.ring_capacity[m]++;
			}
			for(;j>m;j--){
				if(i<=m)
					break;
				if(!spec.bUnwritable[i][j])
					spec.ring_capacity[m]++;
			}
			for(;i>m;i--){
				if(j>=(spec.N-m-1))
					break;
				if(!spec.bUnwritable[i][j])
					spec.ring_capacity[m]++;
			}
			spec.n_symbols+=spec.ring_capacity[m];
		}
		// Mode 0 uses 8 cells per symbol, mode 1 uses 11 and mode 2 uses 7. Modes 1 and 2 count
		// two capacity units per symbol.
		switch(spec.color_mode){
		case 0:
			spec.n_symbols/=8;
			spec.capacity=spec.n_symbols;
			break;
		case 1:
			spec.n_symbols/=11;
			spec.capacity=2*spec.n_symbols;
			break;
		case 2:
			spec.n_symbols/=7;
			spec.capacity=2*spec.n_symbols;
			break;
		}


		i=(spec.robustness==0?data_data_length1:data_data_length2);

		// Compound assignment truncates: 177 becomes 150 and 155 becomes 131.
		if(spec.color_mode==2)
			i*=0.85;

		spec.rs_data_length=(spec.capacity*i/data_code_length);

		spec.parts=1;
		// Splits capacity into the fewest parts whose per-part data plus fec is at most 255.
		// Capacity 600 with share 177 needs 3 parts: data 138 and fec 61.
		while(true){
			// compute data and fec length
			spec.rs_data_length=spec.capacity*i/data_code_length/spec.parts;
			spec.rs_fec_length=spec.capacity*(data_code_length-i)/data_code_length/spec.parts;

			// legal RS paramaters?
			if((spec.rs_data_length+spec.rs_fec_length)>data_code_length){
				spec.parts++;
				continue;
			}else
				break;
		}

		// Keeps fec even by moving one unit from data (61 fec becomes 62, and 138 data becomes
		// 137).
		if(spec.rs_fec_length%2!=0){
			spec.rs_data_length-=1;
			spec.rs_fec_length+=1;
		}
		// Grows data while all parts still fit. The last increment always overshoots, hence the
		// decrement; 137 rises to 139 and then settles at 138, filling exactly 600.
		while(((spec.rs_data_length+spec.rs_fec_length)*spec.parts)<=spec.capacity &&
				(spec.rs_data_length+spec.rs_fec_length)<=data_code_length)
			spec.rs_data_length++;
		spec.rs_data_length--;

		// The two-units-per-symbol modes keep the data length even.
		if((spec.color_mode==1||spec.color_mode==2)&&
				spec.rs_data_length%2!=0)
			spec.rs_data_length--;
		return true;
	}

	/**
	 * Writes t_per_symbol cell coordinates into touch_r and touch_c, so both need that length.
	 * Even symbol numbers are reflected from the end, so with 10 symbols number 2 maps to 8; with
	 * an odd count, 0 maps to the last symbol.
	 */
	public static boolean getSymbolLocation(Spec spec,
			int sym_no,int[]touch_r,int[]touch_c){
		int tag,ring,t_per_symbol=0,i,j,n;

		if(spec.n_symbols%2==1){
			if(sym_no%2==0)
				sym_no=spec.n_symbols-1-sym_no;
		}else if(sym_no!=0){
			if(sym_no%2==0)
				sym_no=spec.n_symbols-sym_no;
		}

		switch(spec.color_mode){
		case 2:
			t_per_symbol=7;
			break;
		case 1:
			t_per_symbol=11;
			break;
		case 0:
			t_per_symbol=8;
			break;
		}

		// Finds the ring holding the symbol's first cell by summing ring capacities from the outer
		// ring inward; tag ends as the cell count before that ring.
		ring=0;tag=0;
		while(true){
			tag+=spec.ring_capacity[ring];
			if(tag>sym_no*t_per_symbol){
				tag-=spec.ring_capacity[ring];
				break;
			}
			ring++;
		}
		sym_no*=t_per_symbol;
		sym_no-=tag;

		i=j=ring;
		while(j<spec.N-ring-1&&sym_no!=0){
			if(!spec.bUnwritable[i][j])
				sym_no--;
			j++;
		}
		while(i<spec.M-ring-1&&sym_no!=0){
			if(!spec.bUnwritable[i][j])
				sym_no--;
			i++;
		}
		while(j>ring&&i>ring&&sym_no!=0){
			if(!spec.bUnwritable[i][j])
				sym_no--;
			j--;
		}
		while(i>ring&&j<spec.N-ring-1&&sym_no!=0){
			if(!spec.bUnwritable[i][j])
				sym_no--;
			i--;
		}

		// If the walk wraps, the left edge stops one row below the ring's start, so j++ with
		// ring++ lands on the next inner ring's top-left corner.
		n=0;
		while(n<t_per_symbol){
			if(!spec.bUnwritable[i][j]){
				touch_r[n]=i;
				touch_c[n]=j;
				n++;
			}
			if(i==ring&&j<spec.N-ring-1)
				j++;
			else if(j==spec.N-ring-1&&i<spec.M-ring-1)
				i++;
			else if(i==spec.M-ring-1&&j>ring)
				j--;
			else if(j==ring&&i>ring+1)
				i--;
			else{
				// continue on the next inner ring
				j++;
				ring++;
			}
		}
		return true;
	}

	/**
	 * Returns 1 or 0 for the cell under the given mask; an index outside 0 to 7 always gives 0.
	 */
	public static int fc_mask(int mask_index,int x,int y){

		int c=0; // ground
		switch (mask_index) {
		case 0:
			if ((x+y)%2 == 0)
				c=1;
			break;
		case 1:
			if ((y)%2 == 0)
				c=1;
			break;
		case 2:
			if ((((x*y)%3) + ((x+y)%2))%2 == 0)
				c=1;
			break;
		case 3:
			if ((((x*y)%2) + ((x*y)%3)) == 0)
				c=1;
			break;
		case 4:
			if ((((y/3)+(x>>1))%2) == 0)
				c=1;
			break;
		case 5:
			if (((x+y)%3) == 0)
				c=1;
			break;
		case 6:
			if ((((x*y)%2) + ((x*y)%3))%2 == 0)
				c=1;
			break;
		case 7:
			if ((((x%3)))%3 == 0)
				c=1;
			break;
		}
		return c;
	}

	/**
	 * Uses a fixed row stride of 75, so dim_N must be at most 75. Indices other than 0 to 3 leave
	 * mask unchanged.
	 */
	public static void fc_mask(char []mask,int mask_index,int dim_M,int dim_N){
		int x,y,op;

		op = 1;
		switch (mask_index) {
		case 0:{
			// Flips at every cell in storage order, so the pattern depends on whether dim_N is
			// odd.
			boolean f=true;
			for(x=0;x<dim_M;x++)
				for(y=0;y<dim_N;y++){
					mask[75*x+y]=(char)(f?1:0);
					f=!f;
				}
		}
		break;
		case 1: {
			boolean f=true;
			for(y=0;y<dim_N;y++){
				for(x=0;x<dim_M;x++)
					mask[75*x+y]=(char)(f?1:0);
				f=!f;
			}
		}break;
		case 2:
			for(x=0;x<dim_M;x++)
				for(y=0;y<dim_N;y++)
					mask[75*x+y]=((x*y%3+(x+y)%2)%2==0)?(char)op:(char)(1-op);
			break;
		case 3:
			for(x=0;x<dim_M;x++)
				for(y=0;y<dim_N;y++)
					mask[75*x+y]=((x*y%2 + x*y%3)==0)?(char)op:(char)(1-op);
			break;
		}
	}

	/**
	 * Reads 11 two-bit digits from the low end, and the first becomes the most significant. This
	 * reverses binary2ternary: its packed 5 is 2<<20|1<<18, which reads back as 5.
	 */
	public static void ternary2binary(int x){

		int t=0;
		for(int i=0;i<11;i++){
			t*=3;
			t+=x&3;
			x=x>>2;
		}
		bin0=t>>8;
		bin1=t&255;
	}

	public static void quinary2binary(int x){
		int t=0;
		for(int i=0;i<7;i++){
			t*=5;
			t+=x&0x07;
			x=x>>3;
		}
		bin0=t>>8;
		bin1=t&255;
	}

	/**
	 * The least significant base-3 digit goes to bits 20-21 and each further digit two bits lower;
	 * 3^11 exceeds 65535, so 11 digits suffice.
	 */
	public static int binary2ternary(int x, int y){
		int i=x<<8|y,j,l;
		l=x=0;
		while(i!=0){
			j=i%3;
			l+=2;
			x|=j<<(22-l);
			i/=3;
		}
		return x;
	}

	/**
	 * Three-bit base-5 digits, the lowest starting at bit 18; seven digits cover 16 bits because
	 * 5^7 exceeds 65535.
	 */
	public static int binary2quinary(int x, int y){
		int i=x<<8|y,j,l;
		l=x=0;
		while(i!=0){
			j=i%5;
			l+=3;
			x|=j<<(21-l);
			i/=5;
		}
		return x;
	}

	// simply return the location of header
	// no spiral effect now
	public static boolean getHeaderLocation(Spec spec,int x[],int y[]){
		int i,j;

		i=(spec.M-1)/2-5;
		j=(spec.N-1)/2-5;

		for(int k=0;k<_indx_r.length;k++){
			x[k]=_indx_r[k]+i;
			y[k]=_indx_c[k]+j;
		}
		return true;
	}
}
