/*
 * Turns one camera frame into the raw text of a dot-grid code. detect finds the finder pattern and
 * reads a small error-corrected header, trying up to four orientations. Its fields pick a Spec
 * layout, and detect fits a perspective transform, optionally refined by an RBF model, then
 * samples every dot into the shared pattern grid. decode walks that grid part by part: it gathers
 * Reed-Solomon symbols, corrects them, checks a Pearson hash and, when the header's password bit
 * is set, decrypts 16-byte blocks. Both calls share pattern, spec and scratch fields, so decode
 * depends on a prior successful non-logo detect.
 */
package com.melrorix.sharif;

import com.melrorix.home.android.CaptureActivity;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

public class Detection {
	public boolean bFinderPatternFound;
	public boolean bOnline;
	public boolean bLogo;
	public boolean bPassword;
	public boolean bWrongPassword;
	public int specParts;
	public String rawData;
	public ImageProcessing ip;

	public final static int dot_size = 11;
	int prj_anchor_idx[] = new int[4];
	boolean bLocked;
	Rijndael rijndael = new Rijndael();
	/**
	 * Sampled dots in a 75-wide row-major grid (cell row*75+col); it holds header samples first
	 * and data samples later, and the sampler writes values up to 2 in color mode 1 and up to 4 in
	 * mode 2.
	 */
	char pattern[] = new char[75*75];
	/**
	 * Header code word as 4-bit symbols; positions 5 to 10 are never read from the image and stay
	 * zero.
	 */
	int h_data[] = new int[Distribution.header_code_length];
    int d_data[] = new int[Distribution.data_code_length];
    /**
     * Text assembled across all parts; rawData is built from its first str_idx chars.
     */
    char str[] = new char[2000];
    char data[] = new char[1000];
    byte msg[] = new byte[2000];
    byte ciphertext[] = new byte[16];
    byte deciphertext[] = new byte[16];
    byte ch;
    /**
     * Scratch variables shared by the detection and decoding methods; each method overwrites them,
     * so one instance must not run two of these calls at once.
     */
    int a,b,c,i,ii,j,jj,k,m,n,o,p,q,r,s,t,u,v,w,x,y,z;
    /**
     * AZTEC_PARAM is GF(16), so each header symbol carries 4 bits; the data decoder works on 8-bit
     * symbols.
     */
    ReedSolomonDecoder headerDecoder = new ReedSolomonDecoder(GenericGF.AZTEC_PARAM);
	ReedSolomonDecoder dataDecoder = new ReedSolomonDecoder(GenericGF.QR_CODE_FIELD_256);
    int rotation,nAlignments;
    int mask_indx;
    
    /**
     * Stays 1 unless the password check byte mismatches, which sets it to 2.
     */
    public int wrongPassword = 1;
    
	//----------------------------------------------------------------- 
    public boolean extractAndDecodeHeader(){
		// On success, rotation keeps the number of quarter-turns applied, which detect later
		// passes to initBaseAnchorPoints. After four failures, rotation ends at 4 and the ring is
		// back where it started.
		for (rotation=0; rotation<4; rotation++){ // allows 4 rotations only
			for (i=0; i<Distribution.header_code_length; i++) h_data[i] = 0; // reset processing buffers
			// access header dot locations
			k = 0;
			// The first 20 locations fill symbols 0 to 4 and the rest fill 11 onward. Bit j of a
			// symbol comes from its j-th dot, and k runs on across both loops.
			for (i=0; i<5; i++) for (j=0; j<4; j++)
				h_data[i] |= pattern[Distribution._indx_r[k]*75 + Distribution._indx_c[k++]]<<j;
			for (i=11; i<Distribution.header_code_length; i++) for (j=0; j<4; j++)
				h_data[i] |= pattern[Distribution._indx_r[k]*75 + Distribution._indx_c[k++]]<<j;
			// correct symbol errors
			try{ 
				// zxing corrects h_data in place and throws when there are too many errors, which
				// sends this orientation to the rotate step.
				headerDecoder.decode(h_data,Distribution.header_fec_length); // this method holds the error correction algorithm       
				// header decoded successfully
				for(i=0;i<4;i++) h_data[i] ^= h_data[i+1]; // demodulation
				str[0] = (char)h_data[0]; str[1] = (char)h_data[1]; str[2] = (char)h_data[2];
				j = PearsonHash.getHash(str, 0, 3);
				// The 8-bit hash is split into nibbles: a hash of 0x5A needs h_data[3]=10 and
				// h_data[4]=5.
				if(h_data[3]==(j&15) && h_data[4]==(j>>4&15)) return true;
			}catch(Exception e){}
			
			// Quarter-turns the 40 border cells of the 11x11 block at the grid's top-left. For
			// i=0, cell (10,0) moves to (0,0), (10,10) to (10,0), (0,10) to (10,10), and the old
			// (0,0) goes to (0,10).
			for(i=0; i<10; i++){ // rotate pattern
				j = pattern[i]; 
				pattern[i] = pattern[(10-i)*75]; 
				pattern[(10-i)*75] = pattern[760-i]; 
				pattern[760-i] = pattern[10+i*75];
				pattern[10+i*75] = (char)j;
			}            
		} // for rotation
		return false;
	}
    
    //-----------------------------------------------------------
    double[] timing_intmd_x, timing_intmd_y;
    int[] timing_x, timing_y, intgrl;
    /**
     * Needs prj already fitted and alignment points 4 to nAlignments-1 filled. It builds an RBF,
     * samples timing strips along the center row and column, adds the dot centers found there as
     * extra alignment points, and then rebuilds the transforms.
     */
    public void initializeRBF(){
    	// Buffers are allocated once with 825 entries, enough for a strip spanning 75 dots.
    	if(timing_y==null){
    		timing_y = new int[75*dot_size];
    		timing_x = new int[75*dot_size];
    		timing_intmd_x = new double[75*dot_size];
    		timing_intmd_y = new double[75*dot_size];
    		intgrl = new int[75*dot_size];
    	}
    	
    	// transfer from initial state to intermediate state
    	prj.transformPoints(ip.x_src,ip.y_src,ip.x_intmd,ip.y_intmd,nAlignments-4,4);
		// RBF init
		RBF.createTransform(ip.x_intmd,ip.y_intmd,ip.x_dst,ip.y_dst,nAlignments-4);

		// identify horizontal/vertical timing lines in the spec, transform them
    	// to destination coordinates and add the found centers as alignment points
    	for(m=0, n=1; m<2; m++, n--){
    		int len;
    		if(m!=0) len = spec.M; else len = spec.N;
    		len++;
    		// With N=41, len is 42, so (21-6)*11 gives 165 samples.
    		int timing_size = (len/2-6)*dot_size; // # of points to grab along each timing strip

    		for(i=-1; i<2; i+=2){ // two sides - top/bottom or left/right
    			// timing strips in world coordinates
    			if(n!=0){
    				// With N=41, i=-1 starts at x=164 and steps left to 0; i=1 starts at 286 and
    				// steps right to 450. Both run along the center row, from six dots off the
    				// center out to the edge.
    				j = ((spec.N-i)/2 + i*6)*dot_size+(i-1)/2;
    				r = (spec.M*dot_size-1)/2;
    				for(s=0; s<timing_size; s++, j+=i){
    					timing_y[s] = r; timing_x[s] = j;
    				}
    			}else{
    				j = ((spec.M-i)/2 + i*6)*dot_size+(i-1)/2;
    				r = (spec.N*dot_size-1)/2;
    				for(s=0; s<timing_size; s++, j+=i){
    					timing_y[s] = j; timing_x[s] = r;
    				}
    			}
    			
    			// transform to destination coordinates
    			prj.transformPoints(timing_x,timing_y,timing_intmd_x,timing_intmd_y,timing_size,0);
    			RBF.transformPoints(timing_intmd_x,timing_intmd_y,timing_size,timing_x,timing_y);
    			
    			// integrate pixel values along timing strip
    			for(j=0; j<timing_size; j++){
    				// intgrl[j] is 64 times the count of set pixels within +-5 samples, one
    				// 11-pixel dot, clipped at both strip ends.
    				s = timing_size-1-j; if(s>5) s = 5;
    				k = -j; if(k<-5) k = -5;
    				intgrl[j] = 0;
    				for(; k<=s; k++)
    					intgrl[j] += (ip.getPixel(timing_y[j+k],timing_x[j+k])?1:0)<<6;
    			}

    			// locate max value as timing center
    			// follow along timing strip to identify all centers
    			s = dot_size; t = 5;
    			// p is the world coordinate of the next timing dot; it advances two dots per step.
    			p = (((n!=0?spec.N:spec.M)-i)/2 + i*6)*dot_size+(i-1)/2 + i*10/2;
    			q = p;
    			y = 0; c = 0;
    			int count;
    			if(n!=0) count = spec.N; else count = spec.M;
    			count -= 13;
    			// With N=41, count is 28, which gives 7 steps.
    			for(j=count/4-1; j>=0; j--){
    				// The search covers half a pitch on each side of the point two pitches ahead
    				// of t.
    				u = t+s*2+s/2; v = t+s*2-s/2;
    				if(u>=timing_size) u = timing_size-1;
    				k = v;
    				if(k<1) k = 1;
    				w = k-1;
    				for(; k<=u; k++) if(intgrl[k]>intgrl[w]) w = k;
    				p += i*2*dot_size;
    				// Only an interior peak above 2/3 of the previous peak is taken; otherwise the
    				// predicted position two pitches ahead is used.
    				if(w!=0 && w<timing_size-1 && intgrl[w]>intgrl[t]*2/3){
    					// new alignment point
    					for(k=1; intgrl[w+k]==intgrl[w]; k++) ;
    					w += k/2;
    					s = (w-t)/2;
    					// A horizontal strip varies x at the center row y=r; a vertical strip
    					// varies y at the center column.
    					u = p*n+r*m; v = r*n+p*m;
    					for(k=5; k<nAlignments; k++){
    						if(u==ip.x_src[k] && v==ip.y_src[k]){ // already known
    							q = n*u+m*v;
    							y = 0;
    							c = 0;
    							break;
    						}
    					}
    					// Each new point pairs the dot's world center with the pixel position
    					// measured on the strip.
    					if(k==nAlignments){
    						ip.x_src[nAlignments] = u;
    						ip.y_src[nAlignments] = v;
    						ip.x_dst[nAlignments] = timing_x[w];
    						ip.y_dst[nAlignments] = timing_y[w];
    						nAlignments++;
    						y++;
    						if(n!=0){
    							a = (u-5)/dot_size;
    							for(k=0; k<spec.n_cross_timing_h; k++){
    								if(a==spec.cross_timing_h[k]){ k = -1; break; }
    							}
    						}else{
    							a = (v-5)/dot_size;
    							for(k=0; k<spec.n_cross_timing_v; k++){
    								if(a==spec.cross_timing_v[k]){ k = -1; break; }
    							}
    						}
    					}
    				}else{
    					w = t+s*2; // take the initial guess
    				}
    				t = w;
    			} // for all samples in one timing strip

    			// correct for transform deviation along row/col
    			k = nAlignments-1;
    			if(n!=0){
    				for(; y>0; y--, k--) ip.y_src[k] -= c;
    			}else{
    				for(; y>0; y--, k--) ip.x_src[k] -= c;
    			}
    			
    		} // for two sides
    	} // for both directions
    	
    	// transfer from initial state to intermediate state
    	prj.transformPoints(ip.x_src,ip.y_src,ip.x_intmd,ip.y_intmd,nAlignments-4,4);
		// RBF init
		RBF.createTransform(ip.x_intmd,ip.y_intmd,ip.x_dst,ip.y_dst,nAlignments-4);
    }

	Spec spec = new Spec();
	
	//-----------------------------------------------------------
	int indx_r[] = new int[20];
	int indx_c[] = new int[20];
		
	//------------------------------------------------------
	PerspectiveTransform prj = new PerspectiveTransform();
	double pt_in_x[] = new double[2];
	double pt_in_y[] = new double[2];
	int pt_out[] = new int[2];
	
	/**
	 * The perspective transform is initialised once here and refitted by each detect.
	 */
	public Detection(CaptureActivity parent){
		prj.init();
	}
	
	public boolean detect(byte[] frame, int width, int height) {
		// Created from the first frame's size and reused for later frames.
		if(ip==null) ip = new ImageProcessing(width,height);

		bPassword = false;
		bFinderPatternFound = false;
		ip.integralImage(frame);
		if(!ip.detect()) return false;

		// coarse corners
		ip.findCornersApprox();
		if(!ip.findCornersExact()) return false;
		
		ip.center_m+=ip.rectOffsetY; ip.center_n+=ip.rectOffsetX;
		bFinderPatternFound = true;

		// Three sampling settings are tried in order, stopping at the first header that decodes.
		ip.takeSamplesAlongHeader(pattern,22);
		if(!extractAndDecodeHeader()){
			ip.takeSamplesAlongHeader(pattern,20);
			if(!extractAndDecodeHeader()){
				ip.takeSamplesAlongHeader(pattern,21);
				if(!extractAndDecodeHeader()){
					return false;
				}
			}
		}

		// decode further header fields
    	if((h_data[1]>>2)==0) bOnline = false; // offline
    	else if((h_data[1]>>2)==1) bOnline = true; // online
    	else return false;
    	// j joins symbol 0 with bit 0 of symbol 1; the value 16 marks a logo, and detect returns
    	// before any sampling.
    	j = h_data[0]<<1 | h_data[1]&1;
    	if(j==16){
    		bLogo = true;
    		return true;
    	}
    	bLogo = false;
		k = (h_data[1]&2)!=0?1:0;
		// For example, r=5 gives mask_indx 1 and color mode 1, and r=7 gives mask 1 and mode 2.
		r = h_data[2]&7;
		// r becomes the color mode
		if(r<4){ mask_indx = r; r = 0; }
		else if(r<6){ mask_indx = r-4; r = 1; }
		else { mask_indx = r-6; r = 2; }
 
		if(!Distribution.getSpec(j,(byte)k,r,spec)) return false;

		bPassword = (h_data[2]&8)!=0;

		ip.initBaseAnchorPoints(rotation);
		nAlignments = ip.findAllAlignments(spec);
		// At least 5 alignment points from index 4 onward are required.
		if(nAlignments<=8) return false; 

		// locate 4 alignment points suitable for perspective transform
		prj_anchor_idx[0] = nAlignments-1;
		for(k=1; k<4; k++){
			m = 0;
			for(i=nAlignments-2; i>=4; i--){
				j = 0;
				while(j<k && i!=prj_anchor_idx[j]) j++; 
				if(j>=k){
					r = 0;
					for(j=0; j<k; j++){
						s = spec.align_row[ip.align_indx[i]]-spec.align_row[ip.align_indx[prj_anchor_idx[j]]];
						t = spec.align_col[ip.align_indx[i]]-spec.align_col[ip.align_indx[prj_anchor_idx[j]]];
						r += s*s+t*t;
					}
					// Strict comparison plus the downward scan means higher indices win ties.
					if(m<r){ prj_anchor_idx[k] = i; m = r; }
				}
			}
		}
		
		// world coordinates of the alignment points
		for(i=4; i<nAlignments; i++){
			// Dot centers in world pixels: column 3 gives 3*11+5 = 38.
			ip.x_src[i] = spec.align_col[ip.align_indx[i]]*dot_size+5; 
			ip.y_src[i] = spec.align_row[ip.align_indx[i]]*dot_size+5;
		}
		prj.quadrilateralToQuadrilateral(
			ip.x_src[prj_anchor_idx[0]], ip.y_src[prj_anchor_idx[0]],
			ip.x_src[prj_anchor_idx[1]], ip.y_src[prj_anchor_idx[1]],
			ip.x_src[prj_anchor_idx[2]], ip.y_src[prj_anchor_idx[2]],
			ip.x_src[prj_anchor_idx[3]], ip.y_src[prj_anchor_idx[3]],
			ip.x_dst[prj_anchor_idx[0]], ip.y_dst[prj_anchor_idx[0]],
			ip.x_dst[prj_anchor_idx[1]], ip.y_dst[prj_anchor_idx[1]],
			ip.x_dst[prj_anchor_idx[2]], ip.y_dst[prj_anchor_idx[2]],
			ip.x_dst[prj_anchor_idx[3]], ip.y_dst[prj_anchor_idx[3]]);
	
		// non-linear RBF model
		if(spec.robustness==1) initializeRBF();
		// In color mode 0, the mask left in pattern is combined with the image, since sampling
		// XORs each pixel bit into it.
		if(spec.color_mode==0) Distribution.fc_mask(pattern, mask_indx, spec.M, spec.N);
		
		//---------------------------------- sampling		
		for(i=0, r=5; i<spec.M; i++, r+=dot_size){
			ii = i*75;
			for(j=0, s=5; j<spec.N; j++, s+=dot_size){
				jj = ii+j;
				if(spec.bUnwritable[i][j]){
					continue; // clouds and non-responsive areas
				}
				prj.transformPoint(s,r);
				// the transform result is (prj.result_x,prj.result_y)
				if(spec.robustness==1){ // non-linear model
					RBF.transformPoint(prj.result_x,prj.result_y,pt_out);
					m = pt_out[1]; n = pt_out[0];
				} else {
					m = (int)(prj.result_y+0.5); n = (int)(prj.result_x+0.5);
				}
				// Cells mapped outside the frame are skipped and keep their earlier pattern value.
				if(m<0 || m>=height || n<0 || n>=width) continue;

				if(spec.color_mode==0) pattern[jj] ^= ip.getPixel(m,n)?(char)1:(char)0;
				else{
					// Reads the first byte of the chroma pair stored at half resolution after the
					// luma plane starting at ip.L.
					v = ip.yuv[ip.L+m/2*ip.WW+n/2*2]&255;
					if(spec.color_mode==1){
						if(v>=158) pattern[jj] = 2; else
							pattern[jj] = ip.getPixel(m,n)?(char)1:(char)0;
					}else if(spec.color_mode==2){ 
						y = ip.yuv[m*ip.WW+n]&255;
						u = (ip.yuv[ip.L+m/2*ip.WW+n/2*2+1]&255)-128;
						// Example: v=90 and u=0 give w=38*833=31654, above 30000, so the cell
						// becomes 3; v=100 and u=-10 give 27324, so the pixel bit is used.
						w = (v-128)*-833-u*400;
						if(u>=30) pattern[jj] = 4; else
						if(v>=158) pattern[jj] = 2; else
						if(w>=30000) pattern[jj] = 3; else
							pattern[jj] = ip.getPixel(m,n)?(char)1:(char)0;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false if any part fails correction, its hash check or the password check; otherwise
	 * it sets rawData.
	 */
	public boolean decode(String password){
		//----------------------------------------------------------------- decode
		r = 0;
		int str_idx = 0;
		specParts = spec.parts;
		for(i=0; i<spec.parts; i++)
		{
			for(j=0;j<d_data.length;j++) d_data[j]=0; // reset data
			switch(spec.color_mode){
			case 0:
				// Each byte is built from 8 dots, with dot k giving bit k.
				for(j=0; j<spec.rs_data_length; j++, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					for(k=0;k<8;k++)
						d_data[j] |= pattern[indx_r[k]*75+indx_c[k]]<<k;
				}
   
				// Parity symbols go at the end of the code word, and the unused middle stays zero.
				for(j=Distribution.data_code_length-spec.rs_fec_length; j<Distribution.data_code_length; j++, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					for(k=0;k<8;k++)
						d_data[j] |= pattern[indx_r[k]*75+indx_c[k]]<<k;
				}
				break;
			case 1:
				for(j=0; j<spec.rs_data_length; j+=2, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					// 11 ternary dots packed 2 bits each, with dot 10 most significant; 3^11 =
					// 177147 is at least 65536, so they carry two bytes.
					for(k=10,s=0; k>=0; k--){
						s <<= 2;
						s |= pattern[indx_r[k]*75+indx_c[k]];
					}
					Distribution.ternary2binary(s);
					d_data[j] = Distribution.bin0; d_data[j+1] = Distribution.bin1;
				}
				for(j=Distribution.data_code_length-spec.rs_fec_length; j<Distribution.data_code_length; j+=2, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					for(k=10,s=0; k>=0; k--){
						s <<= 2;
						s |= pattern[indx_r[k]*75+indx_c[k]];
					}
					Distribution.ternary2binary(s);
					d_data[j] = Distribution.bin0; d_data[j+1] = Distribution.bin1;
				}
				break;
			case 2:
				for(j=0; j<spec.rs_data_length; j+=2, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					// 7 quinary dots packed 3 bits each; 5^7 = 78125 is at least 65536, which is
					// enough for two bytes.
					for(k=6,s=0; k>=0; k--){
						s <<= 3;
						s |= pattern[indx_r[k]*75+indx_c[k]];
					}
					Distribution.quinary2binary(s);
					d_data[j] = Distribution.bin0; d_data[j+1] = Distribution.bin1;
				}
				for(j=Distribution.data_code_length-spec.rs_fec_length; j<Distribution.data_code_length; j+=2, r++){
					Distribution.getSymbolLocation(spec, r, indx_r, indx_c);
					for(k=6,s=0; k>=0; k--){
						s <<= 3;
						s |= pattern[indx_r[k]*75+indx_c[k]];
					}
					Distribution.quinary2binary(s);
					d_data[j] = Distribution.bin0; d_data[j+1] = Distribution.bin1;
				}
				break;
			default:
				break;
			}
			// correct symbols
			try{ 
				dataDecoder.decode(d_data,spec.rs_fec_length); // this method holds the error correction algorithm       
			}catch(Exception e){
				return false;
			}
        
			for(j=spec.rs_data_length-2; j>=0; j--) data[j] = (char)d_data[j];
			// The last data symbol is the Pearson hash of the ones before it.
			if(d_data[spec.rs_data_length-1] != PearsonHash.getHash(data,0,spec.rs_data_length-1)){
				return false; // this segment failed
			}
			if(bPassword){
				wrongPassword = 1;
				// The key is set only on the first part and reused for later parts. It uses the
				// low byte of each password char, truncated or zero-padded to 16 bytes.
				if(i==0){
					// encryption key, must be 16 bytes = 128 bits
					char[] cKey = password.toCharArray();
					byte[] key = new byte[16];					
					for(j=0; j<cKey.length && j<16; j++) key[j] = (byte)cKey[j];
					for(; j<16; j++) key[j] = 0;
					// rijndael
					rijndael.makeKey(key,16*8,2);
				}
				// Only whole 16-byte blocks are decrypted: with rs_data_length 40 there are 39
				// payload bytes, so 2 blocks and 7 plain trailing bytes.
				k = (spec.rs_data_length-1)/16;
				for(j=0; j<k; j++){ // for each block
					int l;
					for(l=0; l<16; l++) ciphertext[l] = (byte)data[j*16+l];
					rijndael.decrypt(ciphertext,deciphertext);
					// the first byte of the first block is the check byte
					int skip;
					if(i==0 && j==0) skip = 1; else skip = 0;
					// In part 0, the dropped check byte shifts later blocks back by one so the
					// text stays contiguous.
					int base = str_idx + j*16 - (i==0 && j!=0?1:0);
					for(l=16-skip-1; l>=0; l--) str[base+l] = (char)(deciphertext[l+skip]&255);
					if(skip!=0) ch = deciphertext[0];
				}
				// Leftover bytes after the last whole block are copied without decryption.
				int base = str_idx + j*16 - (i==0 && j!=0?1:0);
				for(int l=spec.rs_data_length-1-j*16-1; l>=0; l--) //remove hash byte
					str[base+l] = data[j*16+l];
				
				// check user key
				if(i==0 && ch != (byte)PearsonHash.getHash(str, str_idx, spec.rs_data_length+str_idx-1-1)){
					wrongPassword = 2;
					bWrongPassword = true;
					return false;
				}
				// Part 0 contributes one byte fewer because of its check byte.
				str_idx += spec.rs_data_length-1-(i!=0?0:1);
			}else{
				for(int l=spec.rs_data_length-1-1; l>=0; l--)
					str[str_idx+l] = data[l];
				str_idx += spec.rs_data_length-1;
			}
		}//for part
		if(i<spec.parts){
			return false;
		}
		
		rawData = new String(str, 0, str_idx);
		return true;
	}
}
