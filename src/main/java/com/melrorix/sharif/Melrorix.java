/*
 * Turns a text message into a square or rectangular grid of module values for a two-dimensional
 * code. generate packs the text into a payload buffer and picks the first layout from Distribution
 * that fits it. It then splits the payload into parts, optionally encrypts it with a
 * password-derived key, and protects each part with a hash and Reed-Solomon check symbols before
 * writing the symbols into rawPattern. Timing, finder and alignment marks are drawn next, and four
 * masks are scored. The header is written only after scoring, then the best mask is applied and
 * the result may be rotated. All buffers and loop counters are instance fields reused by every
 * call.
 */
package com.melrorix.sharif;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

public class Melrorix {
	/**
	 * Type codes stored as the first payload byte; generate accepts only CODE_TEXT, CODE_PAYMENT
	 * and CODE_BUSINESS_CARD and throws for every other value.
	 */
	public static final int CODE_SMS = 1;
	public static final int CODE_EMAIL = 2;
	public static final int CODE_TEXT = 3;
	public static final int CODE_URL = 4;
	public static final int CODE_BUSINESS_CARD = 5;
	public static final int CODE_SERVICE_CALL = 6;
	public static final int CODE_EVENT_CALENDAR = 7;
	public static final int CODE_TICKET = 8;
	public static final int CODE_SETTINGS = 9;
	public static final int CODE_OTP = 10;
	public static final int CODE_PAYMENT = 11;
	public static final int CODE_PARAMETER = 12;
	public static final int CODE_REAL_ESTATE_SMALL = 13;
	public static final int CODE_FIRST_BOOK = 14;

	public Melrorix() {
		// Fixed 75 by 75 grids; generate touches only the top-left spec.M by spec.N corner, so
		// layouts must stay within 75 modules per side.
		modulePattern = new byte[75][75];
		rawPattern = new byte[75][75];
		
		baudot = new Baudot();
		spec = new Spec();
		// Header values are 4-bit nibbles coded over the 16-element field; data values are bytes
		// coded over the 256-element field.
		headerEncoder = new ReedSolomonEncoder(GenericGF.AZTEC_PARAM);
		dataEncoder = new ReedSolomonEncoder(GenericGF.QR_CODE_FIELD_256);
		rijndael = new Rijndael();
		
		ciphertext = new byte[16];
		ciphertext2 = new byte[16];

		h_data = new int[Distribution.header_code_length];
		d_data = new int[Distribution.data_code_length];

		// Filled with grid coordinates by getSymbolLocation and getHeaderLocation; forty slots
		// must hold the largest symbol or header layout.
		indx_r = new int[40];
		indx_c = new int[40];

		score = new int[8];
	}

	/**
	 * Maps each of the ten digit strings in numFa to the ASCII digit at the same index, then swaps
	 * one letter form for another. The patterns contain no regex metacharacters, so replaceAll
	 * acts as a literal replace here.
	 */
	String convertNumbers(String _src) {
		String src = _src;
		for (int i = 0; i < 10; i++) {
			src = src.replaceAll(numFa[i], numEn[i]);
		}
		return src.replaceAll("ی", "ي");
	}

	/**
	 * Returns a fresh spec.M by spec.N array of module values; colorMode and robustness steer
	 * layout choice, and bOnline and a non-empty password change the data bytes and header flags.
	 */
	public byte[][] generate(String text, int codeType, int colorMode, int robustness,
			boolean bOnline, String _Password) throws BaudotException {

		int textLength = text.length();
		
		// Password stays as left by the last call when null is passed; bPassword treats an empty
		// string the same as no password.
		if (_Password != null)
			Password = _Password.toCharArray(); 
		
		boolean bPassword = _Password != null && _Password.length() != 0;

		// Clearing is needed because both buffers persist between calls and placement may not
		// cover every cell.
		for (i = payload.length - 1; i >= 0; i--)
			payload[i] = 0;
		for (i = 74; i >= 0; i--)
			for (j = 74; j >= 0; j--)
				rawPattern[i][j] = 0;

		payload[0] = (byte) codeType;

		switch (codeType) {

		case CODE_TEXT: {
			payloadLen = baudot.makeBaudot(convertNumbers(text).toCharArray(), textLength, payload);
		}
		break;
		case CODE_PAYMENT: {
			// Stores only the low byte of each char, starting after the type byte, so payloadLen
			// counts that byte too.
			for (i = textLength - 1; i >= 0; i--)
				payload[i + 1] = (byte) text.charAt(i);
			payloadLen = textLength + 1;
		}
		break;
		case CODE_BUSINESS_CARD: {
			payloadLen = baudot.makeBaudot(convertNumbers(text).toCharArray(), textLength, payload);
		}
		break;
		default:
			throw new BaudotException("unsupported code type");
		}

		payloadLen++;

		// pick the first spec whose capacity holds the payload
		for (i = 0; i < 32; i++) {
			// Each part loses one data byte to its hash, and a password costs one more byte. For
			// example, 2 parts of 20 bytes fit at most 38 payload bytes, or 37 with a password.
			if (Distribution.getSpec(i, (byte) robustness, colorMode, spec)
					&& spec.parts * spec.rs_data_length >= payloadLen + spec.parts + (bPassword ? 1 : 0)) {
				break;
			}
		}

		if (i == 32 || i==-1){
			throw new BaudotException("message too big");
		}

		// A zero terminator is appended only when strictly more room is left than the payload
		// needs.
		if (payloadLen + spec.parts + (bPassword?1:0) < spec.parts * spec.rs_data_length) {
			payload[payloadLen++] = 0;
		}
		// fill the unused capacity with a fixed filler sequence
		for (i = payloadLen; i < spec.parts * spec.rs_data_length; i++) {
			// Multiplication binds tighter than XOR, so index 10 gives 50 ^ 170 = 152.
			payload[i] = (byte) ((i * 5 ^ 170) & 0xFF);
		}

		// last is the next unread payload index; sym_count keeps running across parts so each
		// part's symbols follow the previous part's.
		int sym_count = 0, last = 0;
		for (i = 0; i < spec.parts; i++) {
			for (j = partData.length - 1; j >= 0; j--)
				partData[i] = 0;

			if (bPassword) {
				if (i == 0) {
					byte[] passwd = new byte[16];
					for (j = 0; j < _Password.length() && j < 16; j++)
						passwd[j] = (byte) Password[j];
					for (; j < 16; j++)
						passwd[j] = 0x00;
					// The key comes from the first 16 password chars, low byte each, padded with
					// zeros.
					rijndael.makeKey(passwd, 128, 1);
					ciphertext[0] = (byte) PearsonHash.getHash(payload, last, last + spec.rs_data_length - 1 - 1);
				}

				// the first block of the first part keeps the hash byte in ciphertext[0]
				for (j = (spec.rs_data_length - 1) / 16, k = 0; k < j; k++) {
					int Offset = (i == 0 && k == 0) ? 1 : 0;
					// In part 0 the first block took only 15 payload bytes, so later blocks start
					// one byte earlier.
					int Pos = last + k * 16 - (i == 0 && k != 0 ? 1 : 0);
					
					for (int m = 16 - Offset - 1; m >= 0; m--) {
						ciphertext[m + Offset] = payload[Pos + m];
					}
					rijndael.encrypt(ciphertext, ciphertext2);

					for (int m = 0; m < 16; m++)
						partData[k * 16 + m] = ciphertext2[m];
				}
				// Bytes after the last full 16-byte block are copied unencrypted. With
				// rs_data_length 40, two blocks fill partData[0..31] and payload bytes fill
				// partData[32..38].
				int pos = last + k * 16 - (i == 0 && k != 0 ? 1 : 0);
				for (int m = spec.rs_data_length - 1 - k * 16 - 1; m >= 0; m--)
					partData[k * 16 + m] = payload[pos + m];

				// Part 0 consumes one byte fewer because its first slot holds the hash; with
				// rs_data_length 40 that is 38 bytes, then 39 per later part.
				last += spec.rs_data_length - 1 - (i == 0 ? 1 : 0);
			} 
			else {
				for (j = spec.rs_data_length - 1 - 1; j >= 0; j--) {
					partData[j] = payload[last + j];
				}
				last += spec.rs_data_length - 1;
			}

			// Positions between the data and the check symbols must be zero, since the encoder
			// treats the whole array as the message.
			for (j = 0; j < d_data.length; j++) {
				d_data[j] = 0;
			}

			// Online mode XORs each byte with its index, for example 0x10 at index 3 becomes 0x13.
			if (!bOnline)
				for (j = spec.rs_data_length - 2; j >= 0; j--)
					d_data[j] = partData[j] & 255;
			else
				for (j = spec.rs_data_length - 2; j >= 0; j--)
					d_data[j] = partData[j] & 255 ^ j;

			// The hash is taken over partData, before any online XOR, and fills the last data
			// slot.
			d_data[spec.rs_data_length - 1] = PearsonHash.getHash(partData, 0, spec.rs_data_length - 1);
			// The encoder writes rs_fec_length check symbols into the tail of d_data, which is why
			// the placing loops below read the check symbols from data_code_length minus
			// rs_fec_length.
			dataEncoder.encode(d_data, spec.rs_fec_length);

			switch (spec.color_mode) {
			case 0:
				// Mode 0 stores one byte per symbol location, bit m at the m-th coordinate.
				for (j = 0, k = 0; j < spec.rs_data_length; j++, sym_count++) {
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 8; m++, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (d_data[j] >> m & 1);
					}
				}
				for (j = Distribution.data_code_length - spec.rs_fec_length; j < Distribution.data_code_length; j++, sym_count++) {
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 8; m++, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (d_data[j] >> m & 1);
					}
				}
				break;
			case 1:
				for (j = 0, k = 0; j < spec.rs_data_length; j += 2, sym_count++) {
					// Mode 1 packs two bytes into eleven 2-bit digits per location; mode 2 below
					// packs them into seven 3-bit digits.
					x = Distribution.binary2ternary(d_data[j], d_data[j + 1]);
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 11; m++, x >>= 2, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (x & 3);
					}
				}
				for (j = Distribution.data_code_length - spec.rs_fec_length; j < Distribution.data_code_length; j += 2, sym_count++) {
					x = Distribution.binary2ternary(d_data[j], d_data[j + 1]);
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 11; m++, x >>= 2, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (x & 3);
					}
				}
				break;
			case 2:
				for (j = 0, k = 0; j < spec.rs_data_length; j += 2, sym_count++) {
					x = Distribution.binary2quinary(d_data[j], d_data[j + 1]);
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 7; m++, x >>= 3, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (x & 7);
					}
				}
				for (j = Distribution.data_code_length - spec.rs_fec_length; j < Distribution.data_code_length; j += 2, sym_count++) {
					x = Distribution.binary2quinary(d_data[j], d_data[j + 1]);
					Distribution.getSymbolLocation(spec, sym_count, indx_r, indx_c);
					for (int m = 0; m < 7; m++, x >>= 3, k++) {
						rawPattern[indx_r[m]][indx_c[m]] = (byte) (x & 7);
					}
				}
				break;
			}
		}

		// Timing lines cross the center; the center cell gets (2w+1)%2 = 1 and values alternate
		// outward.
		if (spec.robustness == 1) {
			// vertical
			for (i = 0, x = (spec.N - 1) / 2, w = (spec.M - 1) / 2; i < spec.M; i++)
				rawPattern[i][x] = (byte) ((i + w + 1) % 2);
			// At listed rows both neighbours of the vertical line take the opposite value.
			for (i = 0; i < spec.n_cross_timing_v; i++) {
				rawPattern[spec.cross_timing_v[i]][x + 1] = (byte) (1 - rawPattern[spec.cross_timing_v[i]][x]);
				rawPattern[spec.cross_timing_v[i]][x - 1] = (byte) (1 - rawPattern[spec.cross_timing_v[i]][x]);
			}
			// horizontal
			for (i = 0, x = (spec.M - 1) / 2, w = (spec.N - 1) / 2; i < spec.N; i++)
				rawPattern[x][i] = (byte) ((i + w + 1) % 2);
			for (i = 0; i < spec.n_cross_timing_h; i++) {
				rawPattern[x + 1][spec.cross_timing_h[i]] = (byte) (1 - rawPattern[x][spec.cross_timing_h[i]]);
				rawPattern[x - 1][spec.cross_timing_h[i]] = (byte) (1 - rawPattern[x][spec.cross_timing_h[i]]);
			}
		}

		// Finder Patterns:
		x = (spec.M - 1) / 2;
		w = (spec.N - 1) / 2;
		// Drawn after the data, so these concentric squares (9x9 zero, 7x7 one, 5x5 zero, 3x3 one)
		// overwrite any data there.
		for (i = x - 4; i <= x + 4; i++)
			for (j = w - 4; j <= w + 4; j++)
				rawPattern[i][j] = 0;
		for (i = x - 3; i <= x + 3; i++)
			for (j = w - 3; j <= w + 3; j++)
				rawPattern[i][j] = 1;
		for (i = x - 2; i <= x + 2; i++)
			for (j = w - 2; j <= w + 2; j++)
				rawPattern[i][j] = 0;
		for (i = x - 1; i <= x + 1; i++)
			for (j = w - 1; j <= w + 1; j++)
				rawPattern[i][j] = 1;
		// Alignment marks use entries from index 5 on; each is a 5x5 border, an inner ring and a
		// center matching the border, inverted when bNegativeAlignment is set.
		for (k = 0; k < spec.n_align; k++) {
			for (i = -2; i <= 2; i++) {
				for (j = -2; j <= 2; j++) {
					if (i == -2 || j == -2 || i == 2 || j == 2)
						rawPattern[spec.align_row[k + 5] + i][spec.align_col[k + 5] + j] = (byte) (spec.bNegativeAlignment[k] ? 0
								: 1);
					else
						rawPattern[spec.align_row[k + 5] + i][spec.align_col[k + 5] + j] = (byte) (spec.bNegativeAlignment[k] ? 1
								: 0);
				}
			}

			rawPattern[spec.align_row[k + 5]][spec.align_col[k + 5]] = (byte) (spec.bNegativeAlignment[k] ? 0 : 1);
		}

		// Masks are scored before the header is written, so header modules do not affect the
		// choice.
		for (i = score.length - 1; i >= 0; i--)
			score[i] = 0;
		int best_index = 0;
		int n_masks = 4;

		for (k = 0; k < n_masks; k++) {

			for (i = 0; i < spec.M; i++) {
				for (j = 0; j < spec.N; j++) {
					// Cells marked unwritable and all colour modes keep their raw values unmasked.
					modulePattern[i][j] = (byte) (spec.bUnwritable[i][j] || spec.color_mode != 0 ? rawPattern[i][j]
							: rawPattern[i][j] ^ Distribution.fc_mask(k, i, j));
				}
			}

			// Colour modes leave every score at zero, so best_index stays 0.
			if (spec.color_mode != 0)
				break;

			// 2x2 Blocks
			for (i = 1; i < spec.M; i++) {
				for (j = 1; j < spec.N; j++) {
					// Every uniform 2x2 block costs 10 points.
					if ((modulePattern[i][j] != 0 && modulePattern[i - 1][j] != 0 && modulePattern[i][j - 1] != 0 && modulePattern[i - 1][j - 1] != 0)
							|| (modulePattern[i][j] == 0 && modulePattern[i - 1][j] == 0 && modulePattern[i][j - 1] == 0 && modulePattern[i - 1][j - 1] == 0)) {
						score[k] -= 10;
					}
				}
			}

			// adjacent modules on the X axis
			for (i = 0; i < spec.M; i++) {
				for (j = 1, x = 1; j < spec.N; j++) {
					if (modulePattern[i][j] != modulePattern[i][j - 1]) {
						// A run is charged only when a differing module ends it, so a run touching
						// the edge costs nothing; a run of 6 costs 4.
						if (x >= 5) {
							score[k] -= x - 2;
						}
						x = 1;
					} else {
						x++;
					}
				}
			}

			// adjacent modules on the Y axis
			for (j = 0; j < spec.N; j++) {
				for (i = 1, x = 1; i < spec.M; i++) {
					if (modulePattern[i][j] != modulePattern[i - 1][j]) {
						if (x >= 5) {
							score[k] -= x - 2;
						}
						x = 1;
					} else {
						x++;
					}
				}
			}

			// number of modules with value 1
			for (i = 0, x = 0; i < spec.M; i++) {
				for (j = 0; j < spec.N; j++)
					x += modulePattern[i][j];
			}
			// Deviation of the share of ones from 55 percent, in 5-point steps of 15; a 62 percent
			// share scores 7 / 5 * 15 = 15.
			x = x * 100 / spec.M / spec.N - 55;
			if (x < 0)
				x = -x;
			x = x / 5 * 15;
			score[k] -= x;
		}
		best_index = 0;
		// Strictly greater wins, so ties keep the lower mask index.
		for (i = 1; i < n_masks; i++) {
			if (score[i] > score[best_index])
				best_index = i;
		}

		for (k = 0; k < Distribution.header_code_length; k++)
			h_data[k] = 0;
		// Uses the colorMode argument; a value other than 0 or 1 writes 6.
		if (colorMode == 0) {
			h_data[2] = k = best_index;
		} else
			h_data[2] = k = (colorMode == 1 ? 4 : 6);
		// Version 5, online and robust give h_data[0] = 2 and h_data[1] = 4 | 2 | 1 = 7.
		h_data[0] = spec.version >> 1;
		h_data[1] = (bOnline ? 1 : 0) << 2 | (spec.robustness != 0 ? 1 : 0) << 1 | (spec.version & 1);
		h_data[2] |= (bPassword ? 1 : 0) << 3;

		// The payload is no longer needed, so its first three bytes hold the header values for
		// hashing.
		payload[0] = (byte) h_data[0];
		payload[1] = (byte) h_data[1];
		payload[2] = (byte) h_data[2];

		x = PearsonHash.getHash(payload, 0, 3);

		h_data[3] = x & 15;
		h_data[4] = x >> 4 & 15;
		// chain the header nibbles by XOR from the end
		for (k = 4, x = 0; k >= 0; k--) {
			// Each nibble becomes the XOR of itself and all later originals; originals 5 and 9 in
			// the last two slots become 12 and 9.
			w = h_data[k];
			h_data[k] ^= x;
			x ^= w;
		}
		headerEncoder.encode(h_data, Distribution.header_fec_length);

		Distribution.getHeaderLocation(spec, indx_r, indx_c);
		// Places the five data nibbles as 4 bits each at the first 20 header coordinates, then the
		// check nibbles from index 11.
		for (j = 0, k = 0; j < 5; j++) {
			for (int m = 0; m < 4; m++, k++)
				rawPattern[indx_r[k]][indx_c[k]] = (byte) (h_data[j] >> m & 1);
		}
		for (j = 11; j < Distribution.header_code_length; j++) {
			for (int m = 0; m < 4; m++, k++)
				rawPattern[indx_r[k]][indx_c[k]] = (byte) (h_data[j] >> m & 1);
		}
		// The four bits of the fifth nibble are each copied into one neighbouring cell: right,
		// below, left and above.
		rawPattern[indx_r[16]][indx_c[16] + 1] = rawPattern[indx_r[16]][indx_c[16]];
		rawPattern[indx_r[17] + 1][indx_c[17]] = rawPattern[indx_r[17]][indx_c[17]];
		rawPattern[indx_r[18]][indx_c[18] - 1] = rawPattern[indx_r[18]][indx_c[18]];
		rawPattern[indx_r[19] - 1][indx_c[19]] = rawPattern[indx_r[19]][indx_c[19]];

		// The final grid is masked again after the header was drawn, using the chosen mask.
		for (i = 0; i < spec.M; i++) {
			for (j = 0; j < spec.N; j++) {
				modulePattern[i][j] = (byte) (spec.bUnwritable[i][j] || spec.color_mode != 0 ? rawPattern[i][j]
						: (rawPattern[i][j] ^ Distribution.fc_mask(best_index, i, j)));
			}
		}

		byte[][] massageArray = new byte[spec.M][spec.N];
		int I, J;
		
		// square symbols are rotated according to the payload length
		if (payloadLen % 4 != 0 && spec.M == spec.N) {

			// A remainder of 1 turns square grids 180 degrees.
			if (payloadLen % 4 == 1) {
				for (i = spec.M - 1, I = 0; i >= 0; i--, I++)
					for (j = spec.N - 1, J = 0; j >= 0; j--, J++)
						massageArray[I][J] = modulePattern[i][j];

			} else if (payloadLen % 4 == 2) {
				// Remainder 2 maps cell (i, j) to (j, M-1-i), a clockwise quarter turn.
				for (j = 0, J = 0; j < spec.N; j++, J++)
					for (i = spec.M - 1, I = 0; i >= 0; i--, I++)
						massageArray[J][I] = modulePattern[i][j];
			} else {
				// Remainder 3 maps cell (i, j) to (N-1-j, i), a counter-clockwise quarter turn.
				for (j = spec.N - 1, J = 0; j >= 0; j--, J++)
					for (i = 0, I = 0; i < spec.M; i++, I++)
						massageArray[J][I] = modulePattern[i][j];
			}

			return massageArray;
		}

		// Non-square grids and remainder 0 are returned unrotated.
		for (i = 0; i < spec.M; i++)
			for (j = 0; j < spec.N; j++)
				massageArray[i][j] = modulePattern[i][j];

		return massageArray;
	}

	Baudot baudot;

	Spec spec;
	ReedSolomonEncoder headerEncoder;
	ReedSolomonEncoder dataEncoder;
	Rijndael rijndael;

	byte[] ciphertext, ciphertext2;

	/**
	 * Fixed-size work buffers; the payload and part lengths must stay within 3000 and 5000 bytes.
	 */
	byte[] payload = new byte[3000];
	byte[] partData = new byte[5000];

	char[] Password;
	
	byte[][] modulePattern;
	byte[][] rawPattern;
	int[] h_data, d_data;

	int[] indx_r, indx_c;

	int[] score;
	
	/**
	 * Loop counters shared by all of generate, so two concurrent calls on one instance overwrite
	 * each other's state.
	 */
	int i, j, k, x, w;

	int payloadLen;

	/**
	 * Paired by index with numEn for convertNumbers.
	 */
	final String[] numFa = { "۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹" };
	final String[] numEn = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

}
