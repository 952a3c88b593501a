/*
 * Encodes a string into 5-bit codes and packs them eight at a time into five bytes. makeBaudot
 * walks the characters using flags for case, symbol mode, Farsi mode and sentence start, and
 * writes codes into the shared tmp buffer. It emits a switch code only when a flag must change,
 * and Pack then folds the codes into the destination. Each code is either an index from 0 to 25 or
 * a control code from 0x1a to 0x1f, so every value fits in five bits.
 */
package com.melrorix.sharif;

public class Baudot {
    /**
     * Scratch space for the codes, shared by every call on this instance. Input producing more
     * codes than its 2000 slots throws ArrayIndexOutOfBoundsException.
     */
    byte tmp[]=new byte[2000];

    /**
     * Each of the four tables has 26 entries, so a character's position is its code. A 0x1f before
     * a symbol index switches symbol tables, and a Farsi caps index is always preceded by 0x1f.
     */
    final char Symbols[] = { ',', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '\n', '!', '@', '\"', '&', '(', ')', '=', '-', '+', '*', '_', ':', '?', '\'' };
    final char SymbolsCaps[] = { ',', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '~', '^', '<', '>', '%', '#', '|', '=', '/', '[', ']', '\\', ';', '{', '}' };
    final char FarsiSymbols[] = { 1570, 1575, 1576, 1578, 1580, 1581, 1582, 1583, 1585, 1586, 1587, 1588, 1589, 1591, 1593, 1594, 1601, 1602, 1705, 1604, 1605, 1606, 1607/*h*/, 1608/*w*/, 1740/*ye*/, 1662 };
    final char FarsiSymbolsCaps[] = { 1670, 1688, 1711, 1569, 1571, 1572, 1573, 1574, 1577, 1579, 1584, 1590, 1592, 1610, 1548, 1563, 1617, 1618, 1614, 1616, 1615, 1611, 1567, 0xFFFF, 0x200C, 0x200D };

    /**
     * Returns the count of packed bytes written from dst[1] onward. src may be changed, because
     * characters found in no table are overwritten with 0xFFFF.
     */
    public int makeBaudot(char[] src, int src_length, byte[] dst)
    {
        boolean bCapital=false;
        boolean bSymbol=false;
        boolean bFarsi=false;
        boolean bFirstLetterOfSentence=true;
        int unichar=0;
        int i;
        // Zeroing is needed because Pack reads whole groups of eight, and the unused tail of the
        // last group must be zero padding.
        for (i=0; i < tmp.length; i++)
            tmp[i] =0;
        i=0;
        int j=0;
        while (i < src_length)
        {
            if (src[i]=='\r')
                ;
            else
                if (src[i]=='`')
                {
                    // A backtick emits 0x1d, the same code that ends the output, and resets case,
                    // symbol and sentence state.
                    bFirstLetterOfSentence=true;
                    bCapital=false;
                    bSymbol=false;
                    tmp[j++]=0x1d;
                }
                else
                    if (src[i]==' ')
                    {
                        // A space at the start, or after '.', '?' or '!', marks the next letter as
                        // a sentence start.
                        if (i==0 || src[i-1]=='.' || src[i-1]=='?' || src[i-1]=='!')
                            bFirstLetterOfSentence=true;
                        tmp[j++]=0x1c;
                    }
                    else
                        if (src[i]=='.')
                        {
                            tmp[j++]=0x1b;
                        }
                        else
                            if (src[i]>='a' && src[i]<='z')
                            {
                                // Lowercase first leaves Farsi mode with 0x1a and symbol mode with
                                // 0x1e. The 0x1f code toggles the case state, which counts as
                                // capital at a sentence start, so "hi" encodes as 0x1f, 7, 8 while
                                // "Hi" encodes as 7, 8.
                                if (bFarsi)
                                {
                                    tmp[j++]=0x1a;
                                    bFarsi=false;
                                    bSymbol=false;
                                }
                                if (bSymbol)
                                {
                                    tmp[j++]=0x1e;
                                    bSymbol=false;
                                }
                                if (bCapital||bFirstLetterOfSentence)
                                {
                                    tmp[j++]=0x1f;
                                    bCapital=false;
                                }
                                tmp[j++]=(byte)(src[i]-'a');
                                bFirstLetterOfSentence=false;
                            }
                            else
                                if (src[i]>='A' && src[i]<='Z')
                                {
                                    if (bFarsi)
                                    {
                                        tmp[j++]=0x1a;
                                        bFarsi=false;
                                        bSymbol=false;
                                    }
                                    // Uppercase emits 0x1f only when the case state is lowercase,
                                    // and bCapital then stays set, so "AB" mid-sentence gives
                                    // 0x1f, 0, 1. Here the symbol exit follows the case toggle.
                                    if (!(bCapital||bFirstLetterOfSentence))
                                    {
                                        tmp[j++]=0x1f;
                                        bCapital=true;
                                    }
                                    if (bSymbol)
                                    {
                                        tmp[j++]=0x1e;
                                        bSymbol=false;
                                    }
                                    tmp[j++]=(byte)(src[i]-'A');
                                    bFirstLetterOfSentence=false;
                                }
                                else
                                    if ((src[i] & 0xFF00) != 0)
                                    {
                                        // Any character above 0xFF enters Farsi mode once with
                                        // 0x1a. While already in that mode, symbol mode is left
                                        // with 0x1e instead.
                                        if (!bFarsi)
                                        {
                                            tmp[j++]=0x1a;
                                            bFarsi=true;
                                            bSymbol=false;
                                        }
                                        else
                                            if (bSymbol)
                                            {
                                                tmp[j++]=0x1e;
                                                bSymbol=false;
                                            }

                                        int k;
                                        for (k=0; k < FarsiSymbols.length && src[i]!=FarsiSymbols[k]; k++);
                                        if (k>=FarsiSymbols.length)
                                        {
                                            for (k=0; k < FarsiSymbolsCaps.length && src[i]!=FarsiSymbolsCaps[k]; k++);
                                            if (k>=FarsiSymbolsCaps.length)
                                            {
                                                // A character in neither Farsi table is saved in
                                                // unichar and replaced by 0xFFFF, and i is not
                                                // advanced. On the next pass 0xFFFF is found in
                                                // FarsiSymbolsCaps, which writes 0x1f and its index.
                                                unichar=src[i];
                                                src[i]=0xFFFF;//retry
                                                continue;
                                            }
                                            else
                                            {
                                                tmp[j++]=0x1f;
                                                tmp[j++]=(byte)k;
                                            }
                                        }
                                        else
                                            tmp[j++]=(byte)k;
                                        // The escaped value follows as four 5-bit groups, lowest
                                        // first, which is enough for 16 bits; for example, 1000
                                        // gives 8, 31, 0, 0.
                                        if (src[i]==0xFFFF)
                                        {
                                            tmp[j++]=(byte)(unichar % 32);
                                            unichar/=32;
                                            tmp[j++]=(byte)(unichar % 32);
                                            unichar/=32;
                                            tmp[j++]=(byte)(unichar % 32);
                                            unichar/=32;
                                            tmp[j++]=(byte)(unichar % 32);
                                            unichar/=32;
                                        }
                                    }
                                    else
                                    {
                                        char [] pSymbols;
                                        // The symbol table follows the shared case flag, so a caps
                                        // symbol also flips bCapital for later letters and
                                        // symbols.
                                        if (bCapital)
                                            pSymbols=SymbolsCaps;
                                        else
                                            pSymbols=Symbols;

                                        int k;
                                        // Both symbol tables have 26 entries, so Symbols.length
                                        // bounds the search in either one.
                                        for (k=0; k < Symbols.length && src[i]!=pSymbols[k]; k++);
                                        if (k>=Symbols.length)
                                        {
                                            if (bCapital)
                                                pSymbols=Symbols;
                                            else
                                                pSymbols=SymbolsCaps;
                                            for (k=0; k < Symbols.length && src[i]!=pSymbols[k]; k++);
                                            if (k>=Symbols.length)
                                            {
                                                // An ASCII character in neither symbol table takes
                                                // the same 0xFFFF escape, which switches into Farsi
                                                // mode on the retry.
                                                unichar=src[i];
                                                src[i]=0xFFFF;//retry
                                                continue;
                                            }
                                            else
                                            {
                                                if (!bSymbol) {
                                                    tmp[j++]=0x1e;
                                                    bSymbol=true;
                                                }
                                                tmp[j++]=0x1f;
                                                if (bCapital)
                                                    bCapital=false;
                                                else
                                                    bCapital=true;

                                                tmp[j++]=(byte)k;
                                            }
                                        }
                                        else
                                        {
                                            if (!bSymbol) {
                                                tmp[j++]=0x1e;
                                                bSymbol=true;
                                            }
                                            tmp[j++]=(byte)k;
                                        }

                                        // Symbol mode stays latched across digits only. After any
                                        // other symbol the flag drops, so the following character
                                        // gets no 0x1e exit code.
                                        if (src[i]>='0' && src[i]<='9')
                                            ;
                                        else
                                            bSymbol=false;
                                    }

            i++;
        }
        // Terminates the code stream; an empty input packs to a single byte.
        tmp[j++]=0x1d;
        return Pack(tmp,j,dst);
    }

    /**
     * Each group of eight codes becomes a 40-bit value with the first code in the high bits,
     * written big-endian into five bytes. Output begins at dst[1], so dst needs five bytes per
     * started group plus one.
     */
    int Pack(byte[] src,int src_length,byte[] dst)
    {
        int i=0;
        int j=0;
        while (i < src_length)
        {
            long k=0;
            for (int l=0; l < 8;l++)
            {
                // Codes are never above 31, so the OR cannot disturb earlier codes. Reads past
                // src_length rely on the zeroed tail.
                k=k << 5;
                k|=src[i + l];
            }

            for (int l=4; l>=0; l--)
            {
                dst[j + l+1]=(byte)(k & 0xFF);
                k=k >> 8;
            }

            i+=8;
            j+=5;
        }
        // Drops whole padding bytes from the last group. For three codes, j is 5 and (40 - 15) / 8
        // = 3, so 2 bytes are returned, enough for 15 bits.
        return j-((j*8-src_length*5)/8);
    }

}
