/*
 * Computes an 8-bit hash of a byte or char range by table lookup. A static initializer fills one
 * 256-entry table once, when the class loads. Both getHash overloads walk their range left to
 * right, feeding the previous result into each lookup. The two overloads run the same loop and
 * only read the shared table, so the same low bytes give the same hash whichever array type holds
 * them. There is no instance state, and callers need no setup or call order.
 */
package com.melrorix.sharif;

public class PearsonHash 
{
	/**
	 * Lookup table indexed 0 to 255; each step's result is one of its entries. The field is final
	 * only on the reference, so code in this package can still change entries.
	 */
	static final char[] hashTable; 
	
	static
	{
		// Filled entry by entry below; any index not assigned keeps Java's default char value 0.
		hashTable = new char[256];
		
		hashTable[0] = 1;
		hashTable[1] = 87;
		hashTable[2] = 49;
		hashTable[3] = 12;
		hashTable[4] = 176;
		hashTable[5] = 178;
		hashTable[6] = 102;
		hashTable[7] = 166;
		hashTable[8] = 121;
		hashTable[9] = 193;
		hashTable[10] = 6;
		hashTable[11] = 84;
		hashTable[12] = 249;
		hashTable[13] = 230;
		hashTable[14] = 44;
		hashTable[15] = 163;
		hashTable[16] = 14;
		hashTable[17] = 197;
		hashTable[18] = 213;
		hashTable[19] = 181;
		hashTable[20] = 161;
		hashTable[21] = 85;
		hashTable[22] = 218;
		hashTable[23] = 80;
		hashTable[24] = 64;
		hashTable[25] = 239;
		hashTable[26] = 24;
		hashTable[27] = 226;
		hashTable[28] = 236;
		hashTable[29] = 142;
		hashTable[30] = 38;
		hashTable[31] = 200;
		hashTable[32] = 110;
		hashTable[33] = 177;
		hashTable[34] = 104;
		hashTable[35] = 103;
		hashTable[36] = 141;
		hashTable[37] = 253;
		hashTable[38] = 255;
		hashTable[39] = 50;
		hashTable[40] = 77;
		hashTable[41] = 101;
		hashTable[42] = 81;
		hashTable[43] = 18;
		hashTable[44] = 45;
		hashTable[45] = 96;
		hashTable[46] = 31;
		hashTable[47] = 222;
		hashTable[48] = 25;
		hashTable[49] = 107;
		hashTable[50] = 190;
		hashTable[51] = 70;
		hashTable[52] = 86;
		hashTable[53] = 237;
		hashTable[54] = 240;
		hashTable[55] = 34;
		hashTable[56] = 72;
		hashTable[57] = 242;
		hashTable[58] = 20;
		hashTable[59] = 214;
		hashTable[60] = 244;
		hashTable[61] = 227;
		hashTable[62] = 149;
		hashTable[63] = 235;
		hashTable[64] = 97;
		hashTable[65] = 234;
		hashTable[66] = 57;
		hashTable[67] = 22;
		hashTable[68] = 60;
		hashTable[69] = 250;
		hashTable[70] = 82;
		hashTable[71] = 175;
		hashTable[72] = 208;
		hashTable[73] = 5;
		hashTable[74] = 127;
		hashTable[75] = 199;
		hashTable[76] = 111;
		hashTable[77] = 62;
		hashTable[78] = 135;
		hashTable[79] = 248;
		hashTable[80] = 174;
		hashTable[81] = 169;
		hashTable[82] = 211;
		hashTable[83] = 58;
		hashTable[84] = 66;
		hashTable[85] = 154;
		hashTable[86] = 106;
		hashTable[87] = 195;
		hashTable[88] = 245;
		hashTable[89] = 171;
		hashTable[90] = 17;
		hashTable[91] = 187;
		hashTable[92] = 182;
		hashTable[93] = 179;
		hashTable[95] = 243;
		hashTable[96] = 132;
		hashTable[97] = 56;
		hashTable[98] = 148;
		hashTable[99] = 75;
		hashTable[100] = 128;
		hashTable[101] = 133;
		hashTable[102] = 158;
		hashTable[103] = 100;
		hashTable[104] = 130;
		hashTable[105] = 126;
		hashTable[106] = 91;
		hashTable[107] = 13;
		hashTable[108] = 153;
		hashTable[109] = 246;
		hashTable[110] = 216;
		hashTable[111] = 219;
		hashTable[112] = 119;
		hashTable[113] = 68;
		hashTable[114] = 223;
		hashTable[115] = 78;
		hashTable[116] = 83;
		hashTable[117] = 88;
		hashTable[118] = 201;
		hashTable[119] = 99;
		hashTable[120] = 122;
		hashTable[121] = 11;
		hashTable[122] = 92;
		hashTable[123] = 32;
		hashTable[124] = 136;
		hashTable[125] = 114;
		hashTable[126] = 52;
		hashTable[127] = 10;
		hashTable[128] = 138;
		hashTable[129] = 30;
		hashTable[130] = 48;
		hashTable[131] = 183;
		hashTable[132] = 156;
		hashTable[133] = 35;
		hashTable[134] = 61;
		hashTable[135] = 26;
		hashTable[136] = 143;
		hashTable[137] = 74;
		hashTable[138] = 251;
		hashTable[139] = 94;
		hashTable[140] = 129;
		hashTable[141] = 162;
		hashTable[142] = 63;
		hashTable[143] = 152;
		hashTable[144] = 170;
		hashTable[145] = 7;
		hashTable[146] = 115;
		hashTable[147] = 167;
		hashTable[148] = 241;
		hashTable[149] = 206;
		hashTable[150] = 3;
		hashTable[151] = 150;
		hashTable[152] = 55;
		hashTable[153] = 59;
		hashTable[154] = 151;
		hashTable[155] = 220;
		hashTable[156] = 90;
		hashTable[157] = 53;
		hashTable[158] = 23;
		hashTable[159] = 131;
		hashTable[160] = 125;
		hashTable[161] = 173;
		hashTable[162] = 15;
		hashTable[163] = 238;
		hashTable[164] = 79;
		hashTable[165] = 95;
		hashTable[166] = 89;
		hashTable[167] = 16;
		hashTable[168] = 105;
		hashTable[169] = 137;
		hashTable[170] = 225;
		hashTable[171] = 224;
		hashTable[172] = 217;
		hashTable[173] = 160;
		hashTable[174] = 37;
		hashTable[175] = 123;
		hashTable[176] = 118;
		hashTable[177] = 73;
		hashTable[178] = 2;
		hashTable[179] = 157;
		hashTable[180] = 46;
		hashTable[181] = 116;
		hashTable[182] = 9;
		hashTable[183] = 145;
		hashTable[184] = 134;
		hashTable[185] = 228;
		hashTable[186] = 207;
		hashTable[187] = 212;
		hashTable[188] = 202;
		hashTable[189] = 215;
		hashTable[190] = 69;
		hashTable[191] = 229;
		hashTable[192] = 27;
		hashTable[193] = 188;
		hashTable[194] = 67;
		hashTable[195] = 124;
		hashTable[196] = 168;
		hashTable[197] = 252;
		hashTable[198] = 42;
		hashTable[199] = 4;
		hashTable[200] = 29;
		hashTable[201] = 108;
		hashTable[202] = 21;
		hashTable[203] = 247;
		hashTable[204] = 19;
		hashTable[205] = 205;
		hashTable[206] = 39;
		hashTable[207] = 203;
		hashTable[208] = 233;
		hashTable[209] = 40;
		hashTable[210] = 186;
		hashTable[211] = 147;
		hashTable[212] = 198;
		hashTable[213] = 192;
		hashTable[214] = 155;
		hashTable[215] = 33;
		hashTable[216] = 164;
		hashTable[217] = 191;
		hashTable[218] = 98;
		hashTable[219] = 204;
		hashTable[220] = 165;
		hashTable[221] = 180;
		hashTable[222] = 117;
		hashTable[223] = 76;
		hashTable[224] = 140;
		hashTable[225] = 36;
		hashTable[226] = 210;
		hashTable[227] = 172;
		hashTable[228] = 41;
		hashTable[229] = 54;
		hashTable[230] = 159;
		hashTable[231] = 8;
		hashTable[232] = 185;
		hashTable[233] = 232;
		hashTable[234] = 113;
		hashTable[235] = 196;
		hashTable[236] = 231;
		hashTable[237] = 47;
		hashTable[238] = 146;
		hashTable[239] = 120;
		hashTable[240] = 51;
		hashTable[241] = 65;
		hashTable[242] = 28;
		hashTable[243] = 144;
		hashTable[244] = 254;
		hashTable[245] = 221;
		hashTable[246] = 93;
		hashTable[247] = 189;
		hashTable[248] = 194;
		hashTable[249] = 139;
		hashTable[250] = 112;
		hashTable[251] = 43;
		hashTable[252] = 71;
		hashTable[253] = 109;
		hashTable[254] = 184;
		hashTable[255] = 209;
		
	}
	
	/**
	 * Hashes data[start..end-1] and throws ArrayIndexOutOfBoundsException if the loop reaches an
	 * index outside the array. When start >= end the loop does not run and 0 is returned. Example:
	 * {0, 0} over 0..2 gives hashTable[0] = 1, then hashTable[0 ^ 1] = hashTable[1] = 87.
	 */
	public static char getHash(byte data[], int start, int end)
	{
		// A seed of 0 makes the first lookup index just the low 8 bits of the first element.
		char h = 0;
		
		for(int i = start; i < end; i++)
		{
			// A Java byte is signed and widens with sign extension, so the mask is what keeps the
			// index in 0..255: byte -1 becomes int -1, and -1 & 0xff = 255 selects hashTable[255].
			int indx = (data[i] ^ h) & 0xff;
			// Chaining through the previous value lets the result depend on the order of the
			// bytes, not just on which bytes occur.
			h = hashTable[indx];
		}
		
		return h;
	}
	
	/**
	 * Same walk over a char range, where only the low 8 bits of each char take part. Chars that
	 * differ only above bit 7 therefore hash alike: with h at 0, both 0x141 and 0x41 index 65.
	 */
	public static char getHash(char data[], int start, int end)
	{
		char h = 0;
		
		for(int i = start; i < end; i++)
		{
			// A char is unsigned, so no sign extension occurs here; the mask only drops the high
			// byte.
			int indx = (data[i] ^ h) & 0xff;
			h = hashTable[indx];
		}
		
		return h;
	}
}
