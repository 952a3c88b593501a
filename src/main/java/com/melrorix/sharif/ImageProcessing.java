package com.melrorix.sharif;

public class ImageProcessing {
    private static final int finder_size=3;
    /**
     * Grid pitch in pixels: the integral table samples one pixel per 6×6 block, and binarisation
     * shares one threshold across each run of 6 pixels.
     */
    private static final int intStep=6;
    /**
     * Divides the frame's shorter side when the constructor sizes sweep_step.
     */
    private static final int max_barcode_size=51;
    private static final int max_pp_to_barcode_ratio=3;
    /**
     * Static, so shared by all instances and reset by each sized constructor. For a 640×480 frame
     * minDimension is 480, binRadius 32 (threshold box about ±32 pixels), sweep_margin 80 and
     * sweep_step 3 rows.
     */
    private static int minDimension,binRadius,sweep_margin,sweep_step;
    // row/column steps of the 8-neighbourhood, rotated by the current walking direction
    private static final int istep[][]={
            {-1,-1,-1,0,  0,1,1,1},
            {-1,0,-1,1,  -1,1,0,1},
            {0,1,-1,1,  -1,1,-1,0},
            {1,1,0,1,  -1,0,-1,-1},
            {1,1,1,0,  0,-1,-1,-1},
            {1,0,1,-1,  1,-1,0,-1},
            {0,-1,1,-1,  1,-1,1,0},
            {-1,-1,0,-1,  1,0,1,1},
    };
    private static final int jstep[][]={
            {0,1,-1,1,  -1,1,-1,0},
            {1,1,0,1,  -1,0,-1,-1},
            {1,1,1,0,  0,-1,-1,-1},
            {1,0,1,-1,  1,-1,0,-1},
            {0,-1,1,-1,  1,-1,1,0},
            {-1,-1,0,-1,  1,0,1,1},
            {-1,-1,-1,0,  0,1,1,1},
            {-1,0,-1,1,  -1,1,0,1},
    };
    /**
     * Columns of istep/jstep tried in order at each trace step: straight ahead, a left turn, then
     * a right turn; for direction 0 they give row/column steps (-1,0), (0,-1) and (0,1).
     * Directions 0, 2, 4 and 6 mean up, right, down and left.
     */
    private static final int next_dir2[]={0,4,3,7};
    /**
     * Alignment centre: findAllAlignments writes the prediction, findAlignment shifts _col to its
     * window's left edge and overwrites both with the found centre on success.
     */
    int _col, _row;
    public int align_cross_ilayer;
    private int align_length_h,align_length_h2,align_length_v;
    int align_m,align_n;
    int area;
    /**
     * Polarity for alignment scans: when true, light pixels count as the mark and dark ones as the
     * gap.
     */
    boolean bNegative;
    /**
     * Finder centre: image row and column after the cross checks, then replaced by the mean
     * contour point in rectangle coordinates (relative to rectOffsetY/rectOffsetX) once a contour
     * is accepted.
     */
    public int center_m,center_n;
    short contour_length;
    /**
     * Regression sums for findCornersExact, also reused as scratch by takeSamplesAlongHeader and
     * findAllAlignments.
     */
    private double meanX, meanY, sumXX, sumXY, sumYY;
    public int finder_cross_ilayer;
    /**
     * Pixel totals of the last run group accepted by finderProportionOK and
     * finderCrossProportionOK; nested checks overwrite them, and later steps size windows and
     * limits from them.
     */
    private int finder_length_h, finder_length_v,finder_top;
    /**
     * Threshold box bounds on the sample grid; top and bottom end up multiplied by ww so they
     * index grid rows of tmp1.
     */
    private int blockLeft, blockRight, blockTop, blockBottom;
    private int blockRowSpan;
    /**
     * Loop counters and temporaries reused by several methods.
     */
    private int curRow, prevRow, nextRow, curCol, prevCol, nextCol;
    private int q_idx, p_idx, w_idx;
    private int counter;
    /**
     * Image position of the binarised rectangle's top-left pixel; adding it maps contour
     * coordinates back to the image.
     */
    public int rectOffsetX,rectOffsetY;
    /**
     * Side length and row stride of the square in tmp2.
     */
    int rectWidth;
    /**
     * Affine-map scratch, also used for ratios and tolerances by the proportion checks.
     */
    float s00, s01, s02, s10, s11, s12, s20, s21, s22;
    float t00, t01, t02, t10, t11, t12, t20, t21, t22;
    public byte[] yuv;
    /**
     * Rectangle row and column of each contour point, in trace order.
     */
    short[] icontour=new short[6000];
    short[] jcontour=new short[6000];
    /**
     * Squared distance of each contour point from the centre.
     */
    int[] dstnc=new int[6000];
    /**
     * For each anchor slot, the index into the Spec arrays it belongs to: 0–3 the corners, 4 the
     * centre, then found alignment patterns.
     */
    public int[] align_indx=new int[50];
    /**
     * x_dst/y_dst hold the image position of each anchor slot, parallel to align_indx.
     */
    public int[] x_dst=new int[100],y_dst=new int[100],x_src=new int[100],y_src=new int[100];
    public double[] x_intmd=new double[100],y_intmd=new double[100];
    /**
     * Run lengths dark, light, dark, light, dark per stack level, so the inner re-scan leaves the
     * outer sweep's runs intact.
     */
    public int[][] finder_layer=new int[2][5];
    public int[] finder_cross_layer=new int[5],align_cross_layer=new int[4];
    /**
     * Ray directions as column step (x_slant) and row step (y_slant): ±30° and ±60° from
     * horizontal, since tan 30° ≈ 0.577.
     */
    final float[] x_slant={1, -1, 0.577f, 0.577f};
    final float[] y_slant={0.577f, 0.577f, 1, -1};

    /**
     * corner holds contour indices; slope/intercept the side lines; _corner_x/_corner_y the fitted
     * image corners; corner_x/corner_y their scaled integer copies.
     */
    int[] corner=new int[4];
    double[] slope=new double[4],intercept=new double[4],_corner_x=new double[4],_corner_y=new double[4];
    int[] corner_x=new int[4],corner_y=new int[4];

    public int HH;
    public int WW;
    public int L;
    public int hh;
    public int ww;
    /**
     * Inclusive 2-D prefix sums of the grid samples, ww entries per grid row.
     */
    int[] tmp1;
    /**
     * Binarised square (0 background, 1 dark), later overwritten with trace marks; it holds
     * HH·WW/9 values, so the square must fit in that.
     */
    public char[] tmp2;
    /**
     * Twice the frame extent because binarisation writes whole 6-pixel blocks that may run past
     * the requested span; binarizedRow has one row buffer per stack level.
     */
    public boolean[] binarizedCol;
    public boolean[][] binarizedRow;


    /**
     * Leaves every buffer unallocated; the sized constructor is what makes the processing methods
     * usable.
     */
    public ImageProcessing() {
    }

    /**
     * Sizes the grid for a width×height frame: 640×480 gives ww 106, hh 80, 8 480 prefix sums in
     * tmp1 and 34 133 values in tmp2.
     */
    public ImageProcessing(int width, int height) {
        HH=height;
        WW=width;
        L=HH*WW;
        hh=HH/intStep;
        ww=WW/intStep;
        if (tmp1==null) {
            tmp1=new int[hh*ww];
            tmp2=new char[(HH*WW)/9];
        }
        binarizedCol =new boolean[HH<<1];
        binarizedRow =new boolean[2][WW<<1];
        minDimension=(HH<WW)?HH:WW;
        binRadius=(minDimension/15);
        sweep_margin=((minDimension/3)>>1);
        sweep_step=((((minDimension*3)/max_barcode_size)/3)/3);

    }
    float abs(float x){
        return x<0?-x:x;
    }
    /**
     * Reads the top-left pixel of each 6×6 block (rows and columns 0, 6, 12, …) as an unsigned
     * 8-bit intensity and stores inclusive 2-D prefix sums in tmp1. tmp1[0] is Y(0,0), tmp1[1] is
     * Y(0,0)+Y(0,6) and tmp1[ww] is Y(0,0)+Y(6,0). It also keeps yuv for all later pixel reads, so
     * it must run on a frame before any binarisation.
     */
    public void integralImage(byte[] yuv){
        int idx=0,idx2=0,idx3;
        for (curCol=0, counter=0, idx3=0;curCol<ww;curCol++, idx3+=intStep) {
            counter+=yuv[idx3]&0xff;
            tmp1[curCol]=counter;
        }
        // Each grid row adds its own running sum to the row above, so entry (r,c) sums every
        // sample with grid row ≤ r and grid column ≤ c.
        for (curRow=1; curRow<hh; curRow++, idx2=idx) {
            idx=curRow*ww;
            idx3=curRow*intStep*WW;
            for (curCol=0, counter=0; curCol<ww; curCol++, idx3+=intStep) {
                counter+=yuv[idx3]&0xff;
                tmp1[idx+curCol]=tmp1[idx2+curCol]+counter;
            }
        }
        this.yuv=yuv;
    }


    /**
     * Marks dark pixels (true) of one image row from col_start to col_end into
     * binarizedRow[stack], indexed by image column. Pixels go in blocks of 6 sharing one threshold
     * computed at the block's first column, and the last block may write past col_end. stack picks
     * one of two buffers so a nested scan at stack 0 keeps the outer scan's row at stack 1.
     */
    public void binarizeRow (int row, int col_start, int col_end, int stack){
        if (col_start<0){
            col_start=0;
        }
        // Vertical box extent converted to grid rows and clamped to the frame; after the
        // multiplications these are tmp1 offsets of whole grid rows.
        blockTop=row-binRadius;
        blockTop/=intStep;
        if (blockTop<0) blockTop=0;
        blockBottom=row+binRadius+1;
        if (blockBottom>=HH) blockBottom=HH-1;
        blockBottom/=intStep;
        blockRowSpan =blockBottom-blockTop;
        blockTop*=ww;
        blockBottom*=ww;
        int idx=WW*row+col_start;
        for (int j=col_start; j<col_end; j+=intStep){
            blockLeft=j-binRadius;
            blockLeft/=intStep;
            if (blockLeft<0) blockLeft=0;
            blockRight=j+binRadius+1;
            if (blockRight>=WW) blockRight=WW-1;
            blockRight/=intStep;
            // Four prefix-sum lookups give the sum over grid rows blockTop+1…blockBottom and
            // columns blockLeft+1…blockRight; dividing by span × width gives the mean and the
            // threshold is 90% of it. With binRadius 32, row 100, column 200: rows 11→22 (span
            // 11), columns 28→38 (width 10), 110 samples; a mean of 120 gives 108.
            int threshInt=(tmp1[blockTop+blockLeft]+tmp1[blockBottom+blockRight]-tmp1[blockTop+blockRight]-tmp1[blockBottom+blockLeft])*90/100/blockRowSpan/(blockRight-blockLeft);
            // idx<L stops reads at the end of the luminance plane.
            for (int g=0; g<intStep && idx<L; g++, idx++){
                binarizedRow[stack][j+g]=(yuv[idx]&0xff)<threshInt;
            }
        }
    }
    /**
     * Column counterpart of binarizeRow: the horizontal box is fixed for the column, the vertical
     * one is recomputed per block of 6 rows, and results go to binarizedCol indexed by image row.
     * There is a single column buffer, so a column scan must finish reading it before the next
     * binarizeCol call.
     */
    public void binarizeCol (int col, int row_start, int row_end){
        blockLeft=col-binRadius;
        blockLeft/=intStep;
        if (blockLeft<0) blockLeft=0;
        blockRight=col+binRadius+1;
        if (blockRight>=WW) blockRight=WW-1;
        blockRight/=intStep;
        int idx=WW*row_start+col;
        for (int i=row_start; i<row_end; i+=intStep){
            blockTop=i-binRadius;
            blockTop/=intStep;
            if (blockTop<0) blockTop=0;
            blockBottom=i+binRadius+1;
            if (blockBottom>=HH) blockBottom=HH-1;
            blockBottom/=intStep;
            blockRowSpan =blockBottom-blockTop;
            blockTop*=ww;
            blockBottom*=ww;
            int threshInt=(tmp1[blockTop+blockLeft]+tmp1[blockBottom+blockRight]-tmp1[blockTop+blockRight]-tmp1[blockBottom+blockLeft])*90/100/blockRowSpan/(blockRight-blockLeft);
            for (int g=0; g<intStep && idx<L; g++, idx+=WW){
                binarizedCol[i+g]=(yuv[idx]&0xff)<threshInt;
            }
        }
    }

    /**
     * Thresholds one pixel with a box centred on that pixel rather than on a block start;
     * alignmentSlantCheck and takeSamplesAlongHeader use it to sample off the row and column axes.
     */
    public boolean getPixel(int row, int col){
        blockTop=row-binRadius;
        blockTop/=intStep;
        if (blockTop<0) blockTop=0;
        blockBottom=row+binRadius+1;
        if (blockBottom>=HH) blockBottom=HH-1;
        blockBottom/=intStep;
        blockRowSpan =blockBottom-blockTop;
        blockTop*=ww;
        blockBottom*=ww;
        blockLeft=col-binRadius;
        blockLeft/=intStep;
        if (blockLeft<0) blockLeft=0;
        blockRight=col+binRadius+1;
        if (blockRight>=WW) blockRight=WW-1;
        blockRight/=intStep;
        int threshInt=(tmp1[blockTop+blockLeft]+tmp1[blockBottom+blockRight]-tmp1[blockTop+blockRight]-tmp1[blockBottom+blockLeft])*90/100/blockRowSpan/(blockRight-blockLeft);
        return (yuv[WW*row+col]&0xff)<threshInt;
    }
    /**
     * Writes the dark/light decision for rows row_start…row_end and columns col_start…col_end into
     * tmp2 as 0/1, row-major with stride rectWidth and origin (row_start, col_start). Rows go in
     * groups of 6 sharing one vertical box, columns in blocks of 6 sharing one threshold.
     * finderCheck passes a square of odd side, and findContour uses rectWidth as the row count
     * too.
     */
    void binarizeRect(int row_start, int row_end, int col_start, int col_end){
        rectWidth =(col_end-col_start);
        int rectRow=0;
        for (int row=row_start; row<row_end; row+=intStep){
            blockTop=row-binRadius;
            blockTop/=intStep;
            if (blockTop<0) blockTop=0;
            blockBottom=row+binRadius+1;
            if (blockBottom>=HH) blockBottom=HH-1;
            blockBottom/=intStep;
            blockRowSpan =blockBottom-blockTop;
            blockTop*=ww;
            blockBottom*=ww;
            for (int f=0; f<intStep; f++, rectRow++){
                int imgIdx=(row+f)*WW+col_start;
                int rectIdx=rectRow*rectWidth;
                for (int j=col_start; j<col_end; j+=intStep){
                    blockLeft=j-binRadius;
                    blockLeft/=intStep;
                    if (blockLeft<0) blockLeft=0;
                    blockRight=j+binRadius+1;
                    if (blockRight>=WW) blockRight=WW-1;
                    blockRight/=intStep;
                    int threshInt=(tmp1[blockTop+blockLeft]+tmp1[blockBottom+blockRight]-tmp1[blockTop+blockRight]-tmp1[blockBottom+blockLeft])*90/100/blockRowSpan/(blockRight-blockLeft);
                    for (int g=0; g<intStep && imgIdx<L; g++, imgIdx++, rectIdx++){
                        tmp2[rectIdx]=((yuv[imgIdx]&0xff)<threshInt)?(char)1:0;
                    }
                }
            }
        }
    }
    /**
     * Traces the outer boundary of the finder pattern in tmp2 from the centre of the square,
     * recording each boundary pixel in icontour/jcontour. Returns true only when the walk reaches
     * its start pixel again; it fails when no start is found, a backtrack leaves the start or
     * finds no predecessor, the walk comes within 2 pixels of the edge, or it exceeds
     * max_contour_length. Afterwards tmp2 holds trace marks: 2 at the start, rising values from 3
     * on visited pixels, 0 on pixels backed out of.
     */
    public boolean findContour(){
        // About 1.5 times the perimeter of a pattern-sized box: h = v = 70 gives 420 against a
        // perimeter of 280.
        short max_contour_length=(short)((finder_length_h+finder_length_v)*3);
        curCol=rectWidth/2;
        curRow=curCol;
        counter=0;
        // scan upwards from the centre across the 0, 1, 0 transitions
        while (curRow>0) {
            curRow--;
            if (tmp2[curRow * rectWidth + curCol]==0) break;
        }
        while (curRow>0) {
            curRow--;
            if (tmp2[curRow * rectWidth + curCol]==1) break;
        }
        while (curRow>0) {
            curRow--;
            if (tmp2[curRow * rectWidth + curCol]==0) break;
        }
        // Reaching row 0 means fewer than three transitions above the centre, so there is no ring
        // to trace.
        if (curRow<=0) return false;
        // Steps back down from the outside light pixel onto the top row of the outer dark ring.
        curRow++;
        // Moves down until both horizontal neighbours are dark; running off the bottom fails.
        while (curRow<rectWidth && (tmp2[curRow * rectWidth + curCol -1]==0 || tmp2[curRow * rectWidth + curCol +1]==0))
            curRow++;
        if (curRow>=rectWidth) return false;
        boolean bCycleComplete=false;
        // Heading 2 is right: along the ring's top edge that keeps the outside above, on the
        // walk's left.
        int pdir=2;
        int newDir=pdir;
        if (tmp2[curRow * rectWidth + curCol]!=1) return false;
        // 2 marks the start pixel, visited pixels get increasing marks from 3
        tmp2[curRow * rectWidth + curCol]=2;
        char dir=3;
        contour_length=0;
        for (;;) {
            int idir;
            // Only unvisited dark pixels (1) are taken; a pixel marked 2 closes the loop.
            for (idir=0; idir<3; idir++){
                int r=next_dir2[idir];
                nextRow =curRow + istep[pdir][r];
                nextCol =curCol + jstep[pdir][r];
                if (tmp2[nextRow * rectWidth + nextCol]==1) {
                    if (idir != 0)
                        newDir = (pdir - ((idir == 1) ? 2 : -2) + 8) % 8;
                    // Skips a candidate whose left and back-left neighbours, relative to the new
                    // heading, are both non-background, so each step taken keeps background at its
                    // left or back-left.
                    if (tmp2[(nextRow + istep[newDir][4]) * rectWidth + nextCol + jstep[newDir][4]] !=0
                            && tmp2[(nextRow + istep[newDir][6]) * rectWidth + nextCol + jstep[newDir][6]]!=0) {
                        continue;
                    }
                    // Each taken pixel gets the next mark so a backtrack can find its predecessor
                    // as mark−1; char wraps to 0 after 65535, and the mark then restarts at 3 to
                    // stay clear of 0, 1 and 2.
                    tmp2[nextRow * rectWidth + nextCol]=dir;
                    dir++;
                    if (dir==0) dir=3;
                    curRow = nextRow;
                    curCol = nextCol;
                    icontour[contour_length]=(short)curRow;
                    jcontour[contour_length++]=(short)curCol;
                    if (contour_length>max_contour_length){
                        return false;
                    }
                    if (idir!=0) pdir=newDir;
                    break;
                } else if (tmp2[nextRow * rectWidth + nextCol]==2){
                    icontour[contour_length]=(short)nextRow;
                    jcontour[contour_length++]=(short)nextCol;
                    bCycleComplete=true;
                    break;
                }
            }
            if (idir==3) {
                // dead end: step back to the previously visited pixel
                char prev = (char) (tmp2[curRow * rectWidth + curCol] - 1);
                if (prev == 2) {
                    if (contour_length > 1)
                        prev = 0xff;
                } else if (prev == 1) {
                    return false;
                }
                // The dead-end pixel becomes background so it is never entered again, and the walk
                // moves to the 4-neighbour holding the predecessor mark.
                tmp2[curRow * rectWidth + curCol] = 0;
                if (tmp2[(curRow - 1) * rectWidth + curCol] == prev)
                    curRow--;
                else if (tmp2[curRow * rectWidth + curCol - 1] == prev)
                    curCol--;
                else if (tmp2[(curRow + 1) * rectWidth + curCol] == prev)
                    curRow++;
                else if (tmp2[curRow * rectWidth + curCol + 1] == prev)
                    curCol++;
                else return false;
                // The freed mark is reused for the next pixel taken, keeping marks consecutive
                // along the path.
                dir = (char) (prev + 1);
                if (dir == 0) dir = 3;
                contour_length--;
                // Back at the first contour point, the heading returns to its start value.
                if (contour_length == 0)
                    pdir = 2;
                else {
                    // Recovers the heading into the new current pixel from where its own
                    // predecessor lies: above means moving down (4), left means right (2), below
                    // means up (0), right means left (6).
                    prev = (char) (tmp2[curRow * rectWidth + curCol] - 1);
                    if (prev == 2) {
                        if (contour_length > 1)
                            prev = 0xff;
                    } else if (prev == 1){
                        return false;
                    }
                    if (tmp2[(curRow - 1) * rectWidth + curCol] == prev)
                        pdir = 4;
                    else if (tmp2[curRow * rectWidth + curCol - 1] == prev)
                        pdir = 2;
                    else if (tmp2[(curRow + 1) * rectWidth + curCol] == prev)
                        pdir = 0;
                    else if (tmp2[curRow * rectWidth + curCol + 1] == prev)
                        pdir = 6;
                    else return false;
                    // prev+1 is the current pixel's mark, so dir is again one past it.
                    prev++;
                    if (prev == 0) prev = 3;
                    dir = (char) (prev + 1);
                    if (dir == 0) dir = 3;
                }
                newDir = pdir;
            }
            // Every lookup reaches at most 2 pixels from the current one (a neighbour plus its
            // side neighbour), so this keeps all of them inside the square.
            if (!(curRow > 1 && curCol > 1 && curRow < rectWidth - 2 && curCol < rectWidth - 2)) return false;
            if (bCycleComplete) return true;
        }
    }

    /**
     * Tests five runs dark, light, dark, light, dark for 1:1:3:1:1 and stores their total in
     * finder_length_h for later checks. Each outer run must be within module/2.2 of one module
     * (total/7), the middle within three times that of three modules. Runs 13, 8, 33, 9, 7 (total
     * 70): module 10, tolerance about 4.5, deviations 3, 2, 3, 1 and 3 all pass.
     */
    public boolean finderProportionOK(int layer[]){
        finder_length_h=0;
        for (int i=0;i<5;i++){
            finder_length_h += layer[i];
        }
        // Fewer than 7 pixels cannot give one pixel per module.
        if (finder_length_h < 7) return false;
        t00=((float)finder_length_h / 7);
        t01=(t00 / 2.2f);
        if (abs(t00 - layer[0]) < t01 && abs(t00 - layer[1]) < t01 &&
                abs(t00 * 3.0f - layer[2]) < t01 * 3.0f &&                                 // Middle finder
                abs(t00 - layer[3]) < t01 &&
                abs(t00 - layer[4]) < t01) {
            return true;
        }
        return false;    }
    /**
     * Vertical counterpart on finder_cross_layer and finder_length_v; it also needs the horizontal
     * total from the preceding finderProportionOK and rejects an h/v ratio outside (0.625, 1.6): h
     * 70 with v 45 (1.56) passes, v 43 (1.63) fails.
     */
    public boolean finderCrossProportionOK(){
        finder_length_v=0;
        for (int i=0;i<5;i++){
            finder_length_v += finder_cross_layer[i];
        }
        if (finder_length_v < 7) return false;

        t00=(float)finder_length_h/finder_length_v;
        if (t00>=1.6f || t00<=0.625f) return false;
        t00=((float)finder_length_v / 7);
        t01=(t00 / 2.2f);
        if (abs(t00 - finder_cross_layer[0]) < t01 && abs(t00 - finder_cross_layer[1]) < t01 &&
                abs(t00 * 3.0f - finder_cross_layer[2]) < t01 * 3.0f &&                                 // Middle finder
                abs(t00 - finder_cross_layer[3]) < t01 &&
                abs(t00 - finder_cross_layer[4]) < t01) {
            return true;
        }
        return false;    }

    /**
     * Confirms a row candidate along column col: binarises rows row_start…row_end and counts runs
     * upward from the bottom into finder_cross_layer. A 1:1:3:1:1 group has its row re-scanned by
     * finderCheck at the given stack; on success center_m is set here and center_n was set by that
     * re-scan.
     */
    public boolean finderCrossCheck(int row_start, int row_end, int col, int stack){
        finder_cross_ilayer=0;
        finder_cross_layer[0]=finder_cross_layer[1]=finder_cross_layer[2]=finder_cross_layer[3]=finder_cross_layer[4]=0;
        if (row_start<0) row_start=0;
        if (row_end>=HH) row_end=HH-1;
        binarizeCol(col,row_start,row_end);
        for (finder_top=row_end-1;finder_top>=row_start;--finder_top) {
            boolean curr= binarizedCol[finder_top];
            if (curr){
                // Even indices count dark runs and odd ones light runs; a dark pixel after a light
                // run starts the next dark run.
                if (finder_cross_ilayer % 2 != 0) finder_cross_ilayer++;
                finder_cross_layer[finder_cross_ilayer]++;     // Keep count
            } else if (finder_cross_layer[0] != 0) {
                if ((finder_cross_ilayer % 2) == 0) {
                    finder_cross_ilayer++;
                }
                // Index 5 means a light pixel has just ended the fifth run.
                if (finder_cross_ilayer == 5) {
                    if (finderCrossProportionOK()) {
                        // finder_top is the first light row above the group, so finder_top + v/2
                        // is about its centre row; the row is re-scanned over col ± v.
                        if (finderCheck(finder_top + (finder_length_v / 2), col - finder_length_v, col + finder_length_v,stack)) {
                            center_m = finder_top + finder_length_v / 2;
                            return true;
                        }
                    }
                    // On failure the last three runs become the first three and counting continues
                    // in run 3, so overlapping groups are tried without rescanning.
                    finder_cross_layer[0] = finder_cross_layer[2];
                    finder_cross_layer[1] = finder_cross_layer[3];
                    finder_cross_layer[2] = finder_cross_layer[4];
                    finder_cross_layer[3] = finder_cross_layer[4] = 0;
                    finder_cross_ilayer = 3;
                }
                finder_cross_layer[finder_cross_ilayer]++;     // Keep count
            }
        }
        return false;    }

    /**
     * Scans one row for 1:1:3:1:1 run groups. At stack 0 it only re-measures a group and sets
     * center_n. At stack 1, the sweep from detect, a group must also pass finderCrossCheck, agree
     * with the re-scan in centre and aspect, and pass the contour test; true then leaves the
     * contour in icontour/jcontour and its centre in center_m/center_n in rectangle coordinates.
     */
    public boolean finderCheck(int row, int col_start, int col_end, int stack){
        int ilayer=0, col_middle=(col_start+col_end)/2;
        finder_layer[stack][0]=finder_layer[stack][1]=finder_layer[stack][2]=finder_layer[stack][3]=finder_layer[stack][4]=0;
        binarizeRow(row,col_start,col_end,stack);
        for (int i=col_start; i<col_end; i++) {
            boolean curr= binarizedRow[stack][i];
            if (curr){
                if (ilayer % 2 != 0) ilayer++;
                finder_layer[stack][ilayer]++;     // Keep count
            } else if (finder_layer[stack][0] != 0) {
                if ((ilayer % 2) == 0) {
                    ilayer++;
                }
                if (ilayer == 5) {
                    // At stack 0 the window is centred on the expected column, so the group must
                    // end past its middle.
                    if (stack !=0 || i>col_middle) {
                        if (finderProportionOK(finder_layer[stack])) {
                            if (stack == 0) {
                                center_n = i - (finder_length_h / 2);
                                return true;
                            } else if (finderCrossCheck(row - finder_length_h, row + finder_length_h, i - (finder_length_h / 2),stack -1)) {
                                // finder_length_h now holds the re-scan's total, as the nested
                                // finderProportionOK overwrote it; the centres must agree within
                                // minDimension/32 (15 pixels at 480) and h/v stay below 1.4 either
                                // way.
                                int center_test = center_n - (i - finder_length_h / 2);
                                center_test=(center_test<0?-center_test:center_test);
                                s00=(float)finder_length_h/finder_length_v;
                                if (s00<1.0f) s00=1.0f/s00;
                                if (center_test < minDimension / 32 && s00<1.4f) {
                                    int length_approx = (finder_length_h > finder_length_v) ? finder_length_h : finder_length_v;
                                    // Half-side of a square 1.4 times the larger pattern size: 70
                                    // gives 98 >> 1 = 49, a 99-pixel square around the centre.
                                    int barcodeRectSize = (int) (length_approx * 1.4) >> 1;
                                    rectOffsetY=center_m-barcodeRectSize;
                                    rectOffsetX=center_n-barcodeRectSize;
                                    binarizeRect(center_m-barcodeRectSize,center_m+barcodeRectSize+1,center_n-barcodeRectSize,center_n+barcodeRectSize+1);
                                    boolean contourComputed=findContour();
                                    if (contourComputed) {
                                        int len;
                                        // Centre becomes the mean contour point, in rectangle
                                        // coordinates from here on.
                                        center_m=center_n=0;
                                        for (len=0; len<contour_length; len++){
                                            center_m+=icontour[len];
                                            center_n+=jcontour[len];
                                        }
                                        center_m/= contour_length;
                                        center_n/= contour_length;
                                        // Rejects a centre that is 0 in tmp2, background or a
                                        // pixel the trace backed out of.
                                        if (tmp2[center_m*rectWidth+center_n]==0) return false;
                                        int fromLine,toLine;
                                        area=0;
                                        // mark the contour points where it goes down and add their columns
                                        for (len=1, fromLine=icontour[0]; len<contour_length; len++, fromLine=toLine){
                                            toLine=icontour[len];
                                            if (toLine>fromLine){
                                                tmp2[fromLine*rectWidth+jcontour[len-1]]=3;
                                                area+= jcontour[len-1];
                                            }
                                        }
                                        // Subtracting the columns reached by upward steps leaves
                                        // the enclosed area row by row. For a traced square over
                                        // columns and rows 10–19: nine downward steps at column 19
                                        // add 171, nine upward steps at column 10 subtract 90,
                                        // area 81.
                                        for (len=1, fromLine=icontour[0]; len<contour_length; len++, fromLine=toLine){
                                            toLine=icontour[len];
                                            if (toLine<fromLine){
                                                area-= jcontour[len];
                                            }
                                        }
                                        // Area must lie between one third and four thirds of h·v.
                                        if (area>=0 && area*3<=finder_length_h*4*finder_length_v && area*3>=finder_length_h*finder_length_v) {
                                            // Rejects ragged outlines: a square has perimeter² =
                                            // 16·area, and the limit is 128·area.
                                            if (contour_length*contour_length>area*128) return false;
                                            // From the centre, looks right up to h pixels for a
                                            // point marked 3 by the area pass; true only if one is
                                            // found before stop.
                                            int stop=center_n+finder_length_h;
                                            int idx=center_m*rectWidth+center_n+1;
                                            for (len=center_n; len<stop && tmp2[idx]!=3; len++, idx++) {
                                            }
                                            return len!=stop;
                                        }
                                        return false;
                                    }

                                }
                            }
                        }
                    }
                    // Slides past the first two runs as in finderCrossCheck.
                    finder_layer[stack][0] = finder_layer[stack][2];
                    finder_layer[stack][1] = finder_layer[stack][3];
                    finder_layer[stack][2] = finder_layer[stack][4];
                    finder_layer[stack][3] = finder_layer[stack][4] = 0;
                    ilayer = 3;
                }
                finder_layer[stack][ilayer]++;     // Keep count
            }
        }
        return false;
    }

/**
 * Sweeps pairs of rows at equal distances below and above the middle, stepping by sweep_step and
 * skipping sweep_margin at each side, and stops at the first full finder match. For 640×480: rows
 * 240, 238, 243, 235, … up to 157 rows from row 239, over columns 80 to 559.
 */
public boolean detect(){
    for (int j=1, m1=(HH /2)-1, n1=sweep_margin,
         n2=WW -sweep_margin;j<(HH /2)-sweep_margin;j+= sweep_step){
        if (finderCheck(m1+j, n1, n2,1) ||
                finderCheck(m1-j,n1,n2,1)) {
            return true;
        }
    }
    return false;
}
/**
 * Tests layer[1..3] (gap, centre mark, gap) for 1:1:1; layer[0], the mark before them, is not
 * measured. align_length_h = 1 + their sum must be 3 to 1.4·finder_length_h. For 5, 6, 5: length
 * 17, module 5.67, tolerance 3.15, centre tolerance 3.78, so it passes.
 */
public boolean alignmentProportionOK(int layer[]){
    t00=(float)layer[1]/layer[3];
    if (t00<0.56f || t00>1.8f) return false;

    align_length_h=1;
    for (int i=1;i<4;i++)
        align_length_h+=layer[i];
    if (align_length_h < 3) return false;
    if (align_length_h>(1.4f)*finder_length_h) return false;
    t00 = ((float) align_length_h / 3);
    t01 = (t00 / 1.8f);
    if (abs(t00 - layer[1]) < t01 && abs(t00 - layer[2]) < 1.2f*t01 &&                                                 // Middle finder
            abs(t00 - layer[3]) < t01) {
        return true;
    }
    return false;    }

    /**
     * Vertical version on align_cross_layer, setting align_length_v; it also bounds the ratio to
     * the row length align_length_h between 0.57 and 1.8.
     */
    public boolean alignmentCrossProportionOK(){
        t00=(float)align_cross_layer[1]/align_cross_layer[3];
        if (t00<0.56f || t00>1.8f) return false;

        align_length_v=1;
        for (int i=1;i<4;i++)
            align_length_v+=align_cross_layer[i];
        if (align_length_v < 3) return false;
        if (align_length_v>(1.4f)*finder_length_v) return false;
        t00=(float)align_length_h/align_length_v;
        if (t00>1.8f || t00<0.57f) return false;
        t00 = ((float) align_length_v / 3);
        t01 = (t00 / 1.8f);
        if (abs(t00 - align_cross_layer[1]) < t01 && abs(t00 - align_cross_layer[2]) < 1.2f*t01 &&                                                 // Middle finder
                abs(t00 - align_cross_layer[3]) < t01) {
            return true;
        }
        return false;    }

    /**
     * Scans a row for mark, gap, mark, gap, mark with a 1:1:1 middle, the mark colour following
     * bNegative. At stack 0 it only sets align_n; at stack 1 a group must pass alignmentCrossCheck
     * on one of three adjacent columns, agree with the re-scan within minDimension/96 and pass
     * alignmentSlantCheck. Run counts live in a local array.
     */
    public boolean alignmentCheck(int row, int col_start, int col_end, int stack){
        int[] layer=new int[4];
        int col_middle=(col_start+col_end)/2;
        int ilayer=0;
        layer[3]=layer[2]=layer[1]=layer[0]=0;
        binarizeRow(row,col_start,col_end,stack);
        for (int i=col_start; i<col_end; i++) {
            boolean curr= binarizedRow[stack][i];
            // True when the pixel has the mark colour: dark, or light when bNegative.
            if ((!curr && bNegative)||(curr && !bNegative) ){
                if (ilayer %2 !=0) ilayer++;
                // A mark pixel arriving at index 4 means a gap has just ended, so runs 1–3 are
                // complete.
                if (ilayer==4){
                    if (stack !=0 || i>col_middle) {
                        if (alignmentProportionOK(layer)) {
                            if (stack == 0) {
                                align_n = i - (align_length_h / 2);
                                return true;
                            }
                            else if (alignmentCrossCheck(row - align_length_h, row + align_length_h, i - (align_length_h / 2),stack -1) ||
                                    alignmentCrossCheck(row - align_length_h, row + align_length_h, i - (align_length_h / 2)-1,stack -1) ||
                                    alignmentCrossCheck(row - align_length_h, row + align_length_h, i - (align_length_h / 2)+1,stack -1)
                            ) {
                                // align_n here comes from the re-scan; at 480 the offset must be
                                // under 5 pixels each way.
                                int center_test = align_n - (i - align_length_h / 2);
                                if (center_test < minDimension / 96 && center_test > -minDimension/96) {
                                    align_n = i - (align_length_h / 2);
                                    if (alignmentSlantCheck()) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    // Keeps the last two runs as the first two and counts the new mark in run 2.
                    layer[0]=layer[2];
                    layer[1]=layer[3];
                    layer[2]=layer[3]=0;
                    ilayer = 2;
                }
                layer[ilayer]++;
            }else if (layer[0]!=0) {
                if ((ilayer % 2) == 0) {
                    ilayer++;
                }
                layer[ilayer]++;
            }
        }
        return false;
    }

    /**
     * Scans column col upward from row_end for the same mark pattern into align_cross_layer. A
     * group ending above the window's middle that passes alignmentCrossProportionOK is re-scanned
     * along its centre row by alignmentCheck at the given stack, and the re-scan's length must
     * stay within 4/3 of the original row length. On success align_m is the group's centre row.
     */
    public boolean alignmentCrossCheck(int row_start, int row_end, int col, int stack){
        align_cross_ilayer=0;
        align_cross_layer[0]=align_cross_layer[1]=align_cross_layer[2]=align_cross_layer[3]=0;
        if (row_end>HH) row_end=HH;
        if (row_start<0) row_start=0;
        int row_middle=(row_start+row_end)/2;
        binarizeCol(col,row_start,row_end);
        for (int i=row_end; i>row_start; --i) {
            boolean curr= binarizedCol[i];
            if ((!curr && bNegative)||(curr && !bNegative) ){
                if (align_cross_ilayer %2 !=0) align_cross_ilayer++;
                if (align_cross_ilayer==4){
                    if (i<row_middle){
                        if (alignmentCrossProportionOK()){
                            // Keeps the current row length, since the nested alignmentCheck
                            // overwrites align_length_h.
                            align_length_h2=align_length_h;
                            if (alignmentCheck(align_length_v/2+i,col-align_length_v,align_length_v+col,stack) ){
                                float ratio1=(float)align_length_h/align_length_h2,
                                        ratio2=(float)align_length_h2/align_length_h;
                                // Both ratios above 0.75: 17 against 21 passes (0.81), 17 against
                                // 23 fails (0.74).
                                if (ratio1>0.75f && ratio2 >0.75f){
                                    // i is the first row of the mark above the group, so i + v/2
                                    // is about the centre row.
                                    align_m = i + (align_length_v / 2);
                                    return true;
                                }
                            }
                        }
                    }
                    align_cross_layer[0]=align_cross_layer[2];
                    align_cross_layer[1]=align_cross_layer[3];
                    align_cross_layer[2]=align_cross_layer[3]=0;
                    align_cross_ilayer = 2;
                }
                align_cross_layer[align_cross_ilayer]++;     // Keep count
            }else if (align_cross_layer[0] != 0) {
                if ((align_cross_ilayer % 2) == 0) {
                    align_cross_ilayer++;
                }
                align_cross_layer[align_cross_ilayer]++;     // Keep count
            }
        }
        return false;    }


    /**
     * Measures the pattern along four slanted rays through (align_m, align_n): forward over the
     * centre mark and the gap after it, then backward over the rest of the mark and the gap before
     * it, sampling getPixel at truncated float positions. A ray that leaves the frame fails the
     * check; one ray may fail its proportions, a second rejects.
     */
    public boolean alignmentSlantCheck(){
        int cutoff=0;
        for (int ray=0;ray<4;ray++) {
            align_cross_ilayer = 0;
            align_cross_layer[0]=align_cross_layer[1]=align_cross_layer[2]=align_cross_layer[3]=0;
            float rayRow= align_m, rayCol= align_n;

            // centre mark, forwards
            while ((!getPixel(((int) rayRow), ((int) rayCol)) && bNegative) || (getPixel(((int) rayRow), ((int) rayCol)) && !bNegative)) {
                align_cross_layer[2]++;
                rayRow += y_slant[ray];
                rayCol += x_slant[ray];
                if (rayRow<0 || rayRow>=HH || rayCol<0 || rayCol>=WW) return false;
            }
            // gap after the centre, forwards
            while (!((getPixel(((int) rayRow), ((int) rayCol)) && !bNegative) || (!getPixel(((int) rayRow), ((int) rayCol)) && bNegative))) {
                align_cross_layer[3]++;
                rayRow += y_slant[ray];
                rayCol += x_slant[ray];
                if (rayRow<0 || rayRow>=HH || rayCol<0 || rayCol>=WW) return false;
            }
            // The backward walk starts one step before the centre, which the forward walk already
            // counted.
            rayRow = align_m - y_slant[ray];
            rayCol = align_n - x_slant[ray];
            // centre mark, backwards
            while ((!getPixel(((int) rayRow), ((int) rayCol)) && bNegative) || (getPixel(((int) rayRow), ((int) rayCol)) && !bNegative)) {
                align_cross_layer[2]++;
                rayRow -= y_slant[ray];
                rayCol -= x_slant[ray];
                if (rayRow<0 || rayRow>=HH || rayCol<0 || rayCol>=WW) return false;
            }
            // gap before the centre, backwards
            while (!((getPixel(((int) rayRow), ((int) rayCol)) && !bNegative) || (!getPixel(((int) rayRow), ((int) rayCol)) && bNegative))) {
                align_cross_layer[1]++;
                rayRow -= y_slant[ray];
                rayCol -= x_slant[ray];
                if (rayRow<0 || rayRow>=HH || rayCol<0 || rayCol>=WW) return false;
            }
            // cutoff counts only failing rays, so at least three of the four must pass.
            if (!alignmentSlantProportionOK() && ++cutoff>=2) return false;

        }
        return true;

    }

    /**
     * Like alignmentProportionOK with looser limits (1.5·finder_length_h, tolerance module/1.7,
     * 1.25 times that for the centre) and no minimum length. Runs are counted in ray steps of
     * about 1.15 pixels, which scales all three alike.
     */
    public boolean alignmentSlantProportionOK(){
        t00=(float)align_cross_layer[1]/align_cross_layer[3];
        if (t00<0.56f || t00>1.8f) return false;

        align_length_h=1;
        for (int i=1;i<4;i++)
            align_length_h+=align_cross_layer[i];
        if (align_length_h>(1.5f)*finder_length_h) return false;
        t00 = ((float) align_length_h / 3);
        t01 = (t00 / 1.7f);
        if (abs(t00 - align_cross_layer[1]) < t01 && abs(t00 - align_cross_layer[2]) < 1.25f*t01 &&                                                 // Middle finder
                abs(t00 - align_cross_layer[3]) < t01) {
            return true;
        }
        return false;


    }

    /**
     * Searches near the predicted centre (_row, _col): a window lengthH wide centred on _col, rows
     * tried at _row, then _row−1, _row+1, _row−2, … up to lengthV/2 away. bNegative sets the mark
     * colour for the whole search; on success _row and _col become the found centre.
     */
    public boolean findAlignment(int lengthV, int lengthH, int module_size, boolean bNegative){
        int range=lengthV>>1;
        // _col moves to the window's left edge and stays there if nothing is found.
        _col-=lengthH>>1;
        int col_end=lengthH+_col;
        if (_col<0) _col=0;
        if (col_end>WW) col_end=WW;
        this.bNegative =bNegative;
        for (int j=0, row;j<range;j++){
            for (int i=0;i<2;i++){
                // i = 0 tries above and i = 1 below; at j = 0 both give the same row, so it is
                // tried once.
                row=_row+((i!=0)?j:-j);
                if (row>=HH || row<0) continue;
                else if (alignmentCheck(row,_col,col_end,1)){
                    _row=align_m;
                    _col=align_n;
                    return true;
                }
                if (j==0) break;
            }
        }

        return false;    }

    /**
     * Picks four contour indices as rough corners: the point farthest from the centre, the
     * farthest point within ±contour_length/8 of the opposite side, and the farthest points in the
     * same window a quarter of the contour after each. For 280 points the windows are ±35 around
     * offsets 140 and 70. Needs the contour and centre left by a successful finderCheck.
     */
    public void findCornersApprox(){
        for (curRow=0;curRow<contour_length;curRow++){
            dstnc[curRow]=(icontour[curRow]-center_m)*(icontour[curRow]-center_m)+(jcontour[curRow]-center_n)*(jcontour[curRow]-center_n);
        }
        for (curRow =0, nextRow =0; curRow <contour_length; curRow++){
            if (dstnc[nextRow]<dstnc[curRow]) nextRow = curRow;
        }
        // farthest point around the opposite side of the contour
        prevRow=contour_length/8;
        for (curRow=-prevRow, nextCol=(nextRow +contour_length/2)%contour_length; curRow<prevRow; curRow++){
            counter=(nextRow +contour_length/2+curRow)%contour_length;
            if (dstnc[nextCol]<dstnc[counter]) nextCol=counter;
        }
        // farthest points a quarter of the contour after each of them
        for (curRow=-prevRow, p_idx=(nextRow +contour_length/4)%contour_length; curRow<prevRow; curRow++){
            counter=(nextRow +contour_length/4+curRow)%contour_length;
            if (dstnc[p_idx]<dstnc[counter]) p_idx=counter;
        }
        for (curRow=-prevRow, q_idx=(nextCol +contour_length/4)%contour_length; curRow<prevRow; curRow++){
            counter=(nextCol +contour_length/4+curRow)%contour_length;
            if (dstnc[q_idx]<dstnc[counter]) q_idx=counter;
        }
        // keep the farther of the two in p_idx
        if (dstnc[p_idx]<dstnc[q_idx]){
            counter=p_idx;
            p_idx= q_idx;
            q_idx=counter;
        }
        // fix the orientation of the corners by the sign of the cross product
        curRow=icontour[p_idx]-icontour[nextRow];
        curCol=jcontour[p_idx]-jcontour[nextRow];
        prevRow=icontour[nextCol]-icontour[p_idx];
        prevCol=jcontour[nextCol]-jcontour[p_idx];
        // A positive cross product of the two turns swaps the diagonal pair, reversing the order
        // the corners run in.
        if (curRow* prevCol-curCol*prevRow>0){
            counter=nextRow;
            nextRow =nextCol;
            nextCol=counter;
        }
        corner[0]=nextRow; corner[1]=p_idx; corner[2]=nextCol; corner[3]=q_idx;
    }
        /**
         * Fits a least-squares line to each side between consecutive corners, sampling every
         * contour_length/30 points, then intersects adjacent lines and adds rectOffsetX/Y, leaving
         * image corners in _corner_x/_corner_y. Fails when a side is too short for one sample or a
         * fit or intersection is degenerate.
         */
        public boolean findCornersExact(){
        // 280 contour points give a step of 9, so a 70-point side yields 7 samples.
        final int regression_step= contour_length /30;
        // Starts from the corner with the smallest row + column, the one nearest the square's
        // top-left.
        for (curRow=1,w_idx=0; curRow<4; curRow++){
            if (icontour[corner[curRow]]+jcontour[corner[curRow]]<icontour[corner[w_idx]]+jcontour[corner[w_idx]]){
                w_idx=curRow;
            }
        }
        for (nextRow=0, curCol=w_idx; nextRow<4; nextRow++, curCol=(curCol+1)%4){
            // Side length is the forward arc along the contour from this corner to the next,
            // wrapping past the end.
            nextCol =corner[(curCol+1)%4]-corner[curCol];
            if (nextCol<0)nextCol +=contour_length;
            nextCol/= regression_step;
            if (nextCol==0) {
                return false;
            }
            // compute contour mean
            meanX=meanY=0.0;
            for (p_idx=0, curRow=corner[curCol];p_idx<nextCol; p_idx++){
                meanX+=jcontour[curRow];
                meanY+=icontour[curRow];
                curRow=(curRow+ regression_step)%contour_length;
            }
            meanX/=nextCol;
            meanY/=nextCol;
            // Sides 1 and 3 are fitted as column = slope·row + intercept, sides 0 and 2 as row =
            // slope·column + intercept, so each side is fitted against the coordinate it runs
            // along.
            if (nextRow%2!=0) {
                sumYY=sumXY=0.0;
                for (p_idx=0, curRow=corner[curCol];p_idx<nextCol; p_idx++){
                    sumXY+=jcontour[curRow]*icontour[curRow];
                    sumYY+=icontour[curRow]*icontour[curRow];
                    curRow=(curRow+ regression_step)%contour_length;
                }
                sumXY-=nextCol*meanX*meanY;
                sumYY-=nextCol*meanY*meanY;
                if (sumYY==0.0) {
                    return false;
                }
                slope[nextRow]=sumXY/sumYY;

                intercept[nextRow]=meanX-meanY*slope[nextRow];
            }
            else {
                sumXY=sumXX=0.0;
                for (p_idx=0, curRow=corner[curCol];p_idx<nextCol; p_idx++){
                    sumXX+=jcontour[curRow]*jcontour[curRow];
                    sumXY+=jcontour[curRow]*icontour[curRow];
                    curRow=(curRow+ regression_step)%contour_length;
                }
                sumXX-=nextCol*meanX*meanX;
                sumXY-=nextCol*meanX*meanY;
                if (sumXX==0.0) {
                    return false;
                }

                slope[nextRow]=sumXY/sumXX;
                intercept[nextRow]=meanY-meanX*slope[nextRow];
            }
        }
        // Corner w_idx+k is where side k meets side k−1. For an even side y = a·x + b and an odd
        // side x = c·y + d: x = (c·b + d)/(1 − a·c), y = (a·d + b)/(1 − a·c); each pass handles
        // one even-odd and one odd-even pair, which swap roles in the formula.
        for (nextRow=0,nextCol=3;nextRow<4; nextCol=nextRow++,w_idx=(w_idx+1)%4) {
            sumXX=1.0-slope[nextRow]*slope[nextCol];
            if (sumXX==0.0) {
                return false;
            }
            _corner_x[w_idx] = (slope[nextCol]*intercept[nextRow]+intercept[nextCol])/sumXX+rectOffsetX;
            _corner_y[w_idx] = (slope[nextRow]*intercept[nextCol]+intercept[nextRow])/sumXX+rectOffsetY;
            nextCol=nextRow++;
            w_idx=(w_idx+1)%4;
            sumXX=1.0-slope[nextRow]*slope[nextCol];
            if (sumXX==0.0) {
                return false;
            }
            _corner_x[w_idx] = (slope[nextRow]*intercept[nextCol]+intercept[nextRow])/sumXX+rectOffsetX;
            _corner_y[w_idx] = (slope[nextCol]*intercept[nextRow]+intercept[nextCol])/sumXX+rectOffsetY;
        }
        return true;
    }

    /**
     * Scales the fitted corners about the centre by offsetModules/14 into corner_x/corner_y, then
     * samples 11 cells along each side into the border of an 11×11 block of pattern with row
     * stride 75: side 0 fills row 0 left to right, side 1 column 10 downward, side 2 row 10 right
     * to left, side 3 column 0 upward.
     */
    public void takeSamplesAlongHeader(char[] pattern, int offsetModules){
        for (curRow=0;curRow<4;curRow++) {
            // center_n 100, a corner at x 140, offsetModules 21: 100 + 21·40/14 = 160; 14 leaves
            // the corners in place.
            corner_x[curRow]=center_n + (int)(offsetModules*(_corner_x[curRow]- center_n)/14.0);
            corner_y[curRow]=center_m+ (int)(offsetModules*(_corner_y[curRow]- center_m)/14.0);
        }
        for (int i=0;i<4;i++){
            curCol=corner_x[i];
            curRow=corner_y[i];
            // Step per cell, a tenth of the side, in x (sumXY) and y (sumXX); both fields serve as
            // scratch here.
            sumXY = (corner_x[(i + 1) % 4] - corner_x[i]) / 10.0;
            sumXX = (corner_y[(i + 1) % 4] - corner_y[i]) / 10.0;
            switch (i){
                case 0:{
                    // Each corner cell is shared by two sides: the side starting there adds 3
                    // samples (0–2 fifths of a step) and the side ending there 2 (−2 and −1
                    // fifths), so it is thresholded only after the loop. pattern[0] is reset here;
                    // pattern[10], [760] and [750] by the cell-10 samples of sides 0, 1 and 2,
                    // before the next side adds to them.
                    pattern[0]=0;
                    for (double offset=0;offset<=2;offset++){
                        pattern[0] += (getPixel(curRow + (int) (offset * sumXX / 5.0), curCol + (int) (offset * sumXY / 5.0)))?1:0;
                    }
                    for (int cell=1;cell<10;cell++){
                        pattern[cell]=0;
                        // Five samples at −2…+2 fifths of a step around the cell; with a 10-pixel
                        // step, cell 3 is read at 26, 28, 30, 32 and 34 pixels along.
                        for (double offset=-2;offset<=2;offset++){
                            pattern[cell] += (getPixel(curRow + (int) (cell * sumXX + offset * sumXX / 5.0), curCol + (int) (cell * sumXY + offset * sumXY / 5.0)))?1:0;
                        }
                    }
                    // More than 2 of 5 dark samples makes a cell 1.
                    for (int cell=1; cell<7; cell++){
                        pattern[cell] = (char) ((pattern[cell] > 2) ? 1:0);
                    }
                    pattern[9] = (char) ((pattern[9] > 2) ? 1:0);
                    // Cell 7 is decided from 11 samples, its own 5, the 5 of cell 8 and one at 7.5
                    // steps, and becomes 1 when more than 5 are dark; the count in cell 8 is left
                    // as it is.
                    pattern[7] = (char) (((getPixel(curRow + (int) (7.5 * sumXX), curCol + (int) (7.5 * sumXY)))?1:0)
                            + pattern[7] + pattern[8] > 5 ? 1:0);
                    pattern[10]=0;
                    for (double offset=-2;offset<0;offset++){
                        pattern[10] += (getPixel(curRow + (int) (10 * sumXX + offset * sumXX / 5.0), curCol + (int) (10 * sumXY + offset * sumXY / 5.0)))?1:0;
                    }
                    break;
                }
                // Side 1 writes column 10: cell c at 10 + 75·c, ending at 760.
                case 1:{
                    for (double offset=0;offset<=2;offset++){
                        pattern[10] += (getPixel(curRow + (int) (offset * sumXX / 5.0), curCol + (int) (offset * sumXY / 5.0)))?1:0;
                    }
                    for (int cell=1;cell<10;cell++){
                        pattern[10+cell*75]=0;
                        for (double offset=-2;offset<=2;offset++){
                            pattern[10+cell*75] += (getPixel(curRow + (int) (cell * sumXX + offset * sumXX / 5.0), curCol + (int) (cell * sumXY + offset * sumXY / 5.0)))?1:0;
                        }
                    }
                    for (int cell=1; cell<7; cell++){
                        pattern[10+ cell*75] = (char) ((pattern[10+ cell*75] > 2) ? 1:0);
                    }
                    pattern[10+ 675] = (char) ((pattern[10+ 675] > 2) ? 1:0);
                    pattern[10+ 525] = (char) (((getPixel(curRow + (int) (7.5 * sumXX), curCol + (int) (7.5 * sumXY)))?1:0)
                            + pattern[10+ 525] + pattern[10+ 600] > 5 ? 1:0);
                    pattern[10+750]=0;
                    for (double offset=-2;offset<0;offset++){
                        pattern[10+750] += (getPixel(curRow + (int) (10 * sumXX + offset * sumXX / 5.0), curCol + (int) (10 * sumXY + offset * sumXY / 5.0)))?1:0;
                    }
                    break;
                }
                // Side 2 writes row 10 backward from 760 to 750.
                case 2:{
                    for (double offset=0;offset<=2;offset++){
                        pattern[760] += (getPixel(curRow + (int) (offset * sumXX / 5.0), curCol + (int) (offset * sumXY / 5.0)))?1:0;
                    }
                    for (int cell=1;cell<10;cell++){
                        pattern[760-cell]=0;
                        for (double offset=-2;offset<=2;offset++){
                            pattern[760-cell] += (getPixel(curRow + (int) (cell * sumXX + offset * sumXX / 5.0), curCol + (int) (cell * sumXY + offset * sumXY / 5.0)))?1:0;
                        }
                    }
                    for (int cell=1; cell<7; cell++){
                        pattern[760- cell] = (char) ((pattern[760- cell] > 2) ? 1:0);
                    }
                    pattern[760- 9] = (char) ((pattern[760- 9] > 2) ? 1:0);
                    pattern[760- 7] = (char) (((getPixel(curRow + (int) (7.5 * sumXX), curCol + (int) (7.5 * sumXY)))?1:0)
                            + pattern[760- 7] + pattern[760- 8] > 5 ? 1:0);
                    pattern[760-10]=0;
                    for (double offset=-2;offset<0;offset++){
                        pattern[760-10] += (getPixel(curRow + (int) (10 * sumXX + offset * sumXX / 5.0), curCol + (int) (10 * sumXY + offset * sumXY / 5.0)))?1:0;
                    }
                    break;
                }
                // Side 3 writes column 0 upward from 750 and adds its last 2 samples to
                // pattern[0].
                case 3: {
                    for (double offset=0;offset<=2;offset++){
                        pattern[750] += (getPixel(curRow + (int) (offset * sumXX / 5.0), curCol + (int) (offset * sumXY / 5.0)))?1:0;
                    }
                    for (int cell=1;cell<10;cell++){
                        pattern[750-cell*75]=0;
                        for (double offset=-2;offset<=2;offset++){
                            pattern[750-cell*75] += (getPixel(curRow + (int) (cell * sumXX + offset * sumXX / 5.0), curCol + (int) (cell * sumXY + offset * sumXY / 5.0)))?1:0;
                        }
                    }
                    for (int cell=1; cell<7; cell++){
                        pattern[750- cell*75] = (char) ((pattern[750-cell*75] > 2) ? 1:0);
                    }
                    pattern[750- 675] = (char) ((pattern[750-675] > 2) ? 1:0);
                    pattern[750- 525] = (char) (((getPixel(curRow + (int) (7.5 * sumXX), curCol + (int) (7.5 * sumXY)))?1:0)
                            + pattern[750- 525] + pattern[750- 600] > 5 ? 1:0);
                    for (double offset=-2;offset<0;offset++){
                        pattern[0] += (getPixel(curRow + (int) (10 * sumXX + offset * sumXX / 5.0), curCol + (int) (10 * sumXY + offset * sumXY / 5.0)))?1:0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The four corner cells now have all 5 samples.
        pattern[0]=(pattern[0]>2)?(char)1:0;
        pattern[10]=(pattern[10]>2)?(char)1:0;
        pattern[750]=(pattern[750]>2)?(char)1:0;
        pattern[760]=(pattern[760]>2)?(char)1:0;
    }
    /**
     * Rotates corner_x/corner_y, as filled by takeSamplesAlongHeader, by rotation passes (each
     * moves every corner one index up and the last to index 0), then loads the corners and the
     * finder centre into anchor slots 0–4, each pointing at the same index of the Spec arrays.
     */
    public void initBaseAnchorPoints(int rotation){
        // rotate the corners clockwise
        for (counter=0;counter<rotation;counter++){
            curCol=corner_x[0];
            curRow = corner_y[0];
            corner_x[0]=corner_x[3];
            corner_y[0]=corner_y[3];
            corner_x[3]=corner_x[2];
            corner_y[3]=corner_y[2];
            corner_x[2]=corner_x[1];
            corner_y[2]=corner_y[1];
            corner_x[1]=curCol;
            corner_y[1]= curRow;
        }
        for (counter=0;counter<4;counter++){
            x_dst[counter] = corner_x[counter];
            y_dst[counter] = corner_y[counter];
            align_indx[counter]=counter;
        }
        x_dst[4] = center_n;
        y_dst[4] = center_m;
        align_indx[4]=4;

    }
    /**
     * For each alignment pattern in spec (Spec index k+5 for the kth), predicts its image position
     * from the three nearest anchors by an affine map and searches around it with findAlignment.
     * Found ones are appended as anchors, so later patterns can be predicted from them; returns
     * the anchor count, 5 plus the patterns found.
     */
    public int findAllAlignments(Spec spec){
        int nFoundAlignments=5,best1,best2,best3,rowDiff,colDiff;
        // The loop index and the nearest-anchor slots are fields; findAlignment and the methods it
        // calls do not write them.
        for (nextRow =0, nextCol =0, p_idx=0, curRow=0; curRow<spec.n_align; curRow++){
            // Squared spec distances of the nearest, second and third anchor so far.
            best1= best2=best3=(HH+WW)*(HH+WW);
            // the three known points nearest to the wanted alignment pattern
            for (curCol=0; curCol<nFoundAlignments;curCol++){
                rowDiff=spec.align_row[curRow+5]-spec.align_row[align_indx[curCol]];
                colDiff=spec.align_col[curRow+5]-spec.align_col[align_indx[curCol]];
                w_idx=rowDiff*rowDiff+colDiff*colDiff;
                // A new nearest pushes the old first and second down one place each.
                if (best1>w_idx){
                    p_idx=nextCol;
                    nextCol=nextRow;
                    nextRow=curCol;
                    best3=best2;
                    best2=best1;
                    best1=w_idx;
                }else if (best2> w_idx){
                    p_idx=nextCol;
                    nextCol=curCol;
                    best3= best2;
                    best2= w_idx;
                }else if (best3> w_idx){
                    p_idx=curCol;
                    best3= w_idx;
                }
            }
            // When one of the three is a corner slot and the other two are found patterns, that
            // corner is swapped for the centre slot 4.
            if (nextRow <4 && nextCol >=5 && p_idx >=5){
                nextRow =4;
            }else if (nextCol <4 && nextRow >=5 && p_idx >=5){
                nextCol =4;
            }else if (p_idx <4 && nextCol >=5 && nextRow >=5){
                p_idx=4;
            }
            // affine map from the three reference points
            float den = 1.0f / (spec.align_row[align_indx[nextCol]] * spec.align_col[align_indx[nextRow]] + spec.align_row[align_indx[p_idx]] *spec.align_col[align_indx[nextCol]] + spec.align_row[align_indx[nextRow]] * spec.align_col[align_indx[p_idx]]
                    - spec.align_row[align_indx[nextCol]] * spec.align_col[align_indx[p_idx]] - spec.align_row[align_indx[p_idx]] *spec.align_col[align_indx[nextRow]] - spec.align_row[align_indx[nextRow]] * spec.align_col[align_indx[nextCol]]);
            // den is 1 over the determinant of the matrix whose columns are (col, row, 1) of the
            // three reference points in spec units, and s00…s22 form its inverse, one row per
            // point.
            s00 = (spec.align_row[align_indx[nextCol]] - spec.align_row[align_indx[p_idx]]) * den;
            s01 = (spec.align_col[align_indx[p_idx]] - spec.align_col[align_indx[nextCol]]) * den;
            s02 = (spec.align_col[align_indx[nextCol]] * spec.align_row[align_indx[p_idx]] - spec.align_row[align_indx[nextCol]] * spec.align_col[align_indx[p_idx]]) * den;
            s10 = (spec.align_row[align_indx[p_idx]] - spec.align_row[align_indx[nextRow]]) * den;
            s11 = (spec.align_col[align_indx[nextRow]] - spec.align_col[align_indx[p_idx]]) * den;
            s12 = (spec.align_row[align_indx[nextRow]] * spec.align_col[align_indx[p_idx]] - spec.align_row[align_indx[p_idx]] * spec.align_col[align_indx[nextRow]]) * den;
            s20 = (spec.align_row[align_indx[nextRow]] - spec.align_row[align_indx[nextCol]]) * den;
            s21 = (spec.align_col[align_indx[nextCol]] - spec.align_col[align_indx[nextRow]]) * den;
            s22 = (spec.align_row[align_indx[nextCol]] * spec.align_col[align_indx[nextRow]] - spec.align_row[align_indx[nextRow]] * spec.align_col[align_indx[nextCol]]) * den;


            // t is the anchors' image coordinates times that inverse, so the map sends each
            // reference point exactly onto its image position.
            t00 = x_dst[nextRow] * s00 + x_dst[nextCol] * s10 + x_dst[p_idx] * s20;
            t01 = x_dst[nextRow] * s01 + x_dst[nextCol] * s11 + x_dst[p_idx] * s21;
            t02 = x_dst[nextRow] * s02 + x_dst[nextCol] * s12 + x_dst[p_idx] * s22;
            t10 = y_dst[nextRow] * s00 + y_dst[nextCol] * s10 + y_dst[p_idx] * s20;
            t11 = y_dst[nextRow] * s01 + y_dst[nextCol] * s11 + y_dst[p_idx] * s21;
            t12 = y_dst[nextRow] * s02 + y_dst[nextCol] * s12 + y_dst[p_idx] * s22;
            _col = (int) (t00 * spec.align_col[curRow + 5] + t01 * spec.align_row[curRow + 5] + t02);
            _row = (int) (t10 * spec.align_col[curRow + 5] + t11 * spec.align_row[curRow + 5] + t12);
            meanY=(spec.align_row[curRow+5]-spec.align_row[0])*(spec.align_row[curRow+5]-spec.align_row[0])+(spec.align_col[curRow+5]-spec.align_col[0])*(spec.align_col[curRow+5]-spec.align_col[0]);
            // search window grows with the distance from the first anchor
            if (meanY<150.0) meanX=0.8571428571428571;
            else if (meanY<320.0) meanX=1.0714285714285714;
            else meanX=1.3285714285714285;
            // With finder_length_v 100 and a pattern near the first anchor, lengthV is 85, so rows
            // within 42 of the prediction are searched.
            if  (findAlignment((int)(finder_length_v*meanX),(int)(finder_length_h*meanX),0,spec.bNegativeAlignment[curRow])){
                // The new slot records its Spec index and the position where the pattern was
                // found.
                align_indx[nFoundAlignments]=curRow+5;
                x_dst[nFoundAlignments]=_col;
                y_dst[nFoundAlignments]=_row;
                nFoundAlignments++;
            }
        }
        return nFoundAlignments;
    }

}
