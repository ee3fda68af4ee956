/*
 * Decodes a fractal-compressed image read from a URL into an AWT Image. The public constructor
 * reads a header and a quadtree of decompression maps from the stream, sizes a grey pixel plane by
 * the chosen scale, and then runs the requested number of passes. Each pass first builds a
 * half-size reduced copy of the current pixels through the protected constructor, then rewrites
 * every destination block either from a transformed block of that copy or from a generated 2x2
 * vector-quantisation block. Seams are smoothed in the last two passes, small blocks are drawn
 * once more, and CreateImage turns the grey plane, or the luma and chroma planes of a true-colour
 * image, into packed ARGB pixels. FPixels is the state all these steps share, read and written in
 * that order.
 */
package ObriNix;

import BralaBex.EBralaBexBadURL;
import BralaBex.EBralaBexReadError;
import BralaBex.TBralaBex;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.net.URL;

/**
 * Holds one plane of 0..255 samples in row-major order; for true-colour images the top two thirds
 * are luma and the bottom third holds the U half-rows on the left and the V half-rows on the
 * right.
 */
public class TIFSImage
{
    // Compressed source file; null for images made by reduction
    private TBralaBex FIFSCompressedFile;

    /**
     * Width in pixels, set together with FHeight, FLength and FPixels by resize.
     */
    private int FWidth=0;

    private int FHeight=0;

    /**
     * Always FWidth*FHeight after resize; the size checks in the public constructor keep this
     * product inside int range.
     */
    private int FLength=0;

    /**
     * Pixel (x, y) sits at index x+y*FWidth; block copies clamp every value they write to 0..255,
     * and for grey images CreateImage later overwrites the array in place with ARGB values.
     */
    private int[] FPixels=null;

    /**
     * Converts header sizes to the decoded scale through IScale; reduced copies share this object
     * by reference.
     */
    private TScale FScale;

    /**
     * Header and tree are shared by reference with every reduced copy, so no copy re-reads the
     * stream.
     */
    private TFractalHeader FractalHeader;

    private TQTree QTree;

    /**
     * Stays null until CreateImage runs, which happens only at the end of the public constructor.
     */
    private Image FImage;

    //----------------------------------------------------------------------------------------------------------------------------------------

    // M*: average each 2x2 block, S*: take every second pixel of the even rows.
    // The suffix is the brightness factor applied to the result.
    protected static final int
        ReduMode_M1_1=0,
        ReduMode_M3_4=1,
        ReduMode_M1_2=2,

        ReduMode_S1_1=4,
        ReduMode_S3_4=5,
        ReduMode_S1_2=6;

    /**
     * Builds a copy of half the width and half the height by integer division, so an odd last row
     * or column is dropped; for example a 7x5 source gives 3x2. The copy serves only as the source
     * of block transforms and never gets an Image.
     */
    protected TIFSImage(TIFSImage sour, int reducType) throws EIFSFunctionParsError
    {
        FIFSCompressedFile=null;
        // Only the pixel array is new; header, tree and scale are the same objects as in sour.
        FractalHeader=sour.FractalHeader;
        QTree=sour.QTree;
        FScale=sour.FScale;
        
        int sourWidth=sour.FWidth;
        int sourHeight=sour.FHeight;
        int c_w1=sourWidth/2;
        int c_h1=sourHeight/2;

        // Every pixel is written below, so no fill is needed
        resize(c_w1, c_h1, -1);

        int[] sourPixels=sour.FPixels;
        int currentPosition, sourPosition1, sourPosition2;

        // For M1_1 with a width that is a multiple of 4, rows are averaged without the per-row
        // switch; the result equals that of the M1_1 case below.
        if ((FWidth&0x3)==0 && reducType==ReduMode_M1_1)
        {
             currentPosition=0;
             for(int y=0; y<FHeight; y++)
             {
                // sourPosition1 starts on the even source row 2y and sourPosition2 on the odd row
                // 2y+1 below it, so each output pixel takes two horizontally adjacent pixels from
                // each of the two rows.
                sourPosition1=(y*sourWidth)<<1;
                sourPosition2=((y<<1)+1)*sourWidth;

                // Addition binds tighter than the shift, so the four samples are summed and then
                // divided by 4: 10+20+30+40=100 gives 25.
                for (int x=0; x<FWidth; x++)
	                FPixels[currentPosition++]=(
                        sourPixels[sourPosition1++]+sourPixels[sourPosition2++]+
                        sourPixels[sourPosition1++]+sourPixels[sourPosition2++]>>2
                    );
             }
             return;
        }

        currentPosition=0;
        for(int y=0; y<FHeight; y++)
        {
            sourPosition1=(y*sourWidth)<<1;
            sourPosition2=((y<<1)+1)*sourWidth;

            // The mode is tested once per row; with a height of zero no row runs, and an unknown
            // mode then raises no error.
            switch(reducType)
            {
                case ReduMode_M1_1:
                    for (int x=0; x<FWidth; x++)
	                    FPixels[currentPosition++]=(
                            sourPixels[sourPosition1++]+sourPixels[sourPosition2++]+
                            sourPixels[sourPosition1++]+sourPixels[sourPosition2++]>>2
                        );
                    break;

                // Three quarters of the 2x2 average: a sum of 100 gives 300>>4=18.
                case ReduMode_M3_4:
                    for (int x=0; x<FWidth; x++)
	                    FPixels[currentPosition++]=(
                            3*(sourPixels[sourPosition1++]+sourPixels[sourPosition2++]+
                            sourPixels[sourPosition1++]+sourPixels[sourPosition2++])>>4
                        );
                    break;

                // Half of the 2x2 average: a sum of 100 gives 100>>3=12.
                case ReduMode_M1_2:
                    for (int x=0; x<FWidth; x++)
	                    FPixels[currentPosition++]=(
                            sourPixels[sourPosition1++]+sourPixels[sourPosition2++]+
                            sourPixels[sourPosition1++]+sourPixels[sourPosition2++]>>3
                        );
                    break;

                // Subsampling modes read only the even source row; the extra increment skips the
                // odd column, and sourPosition2 is not used.
                case ReduMode_S1_1:
                    for (int x=0; x<FWidth; x++)
                    {
	                    FPixels[currentPosition++]=sourPixels[sourPosition1++];
                        sourPosition1++;
                    }
                    break;

                case ReduMode_S3_4:
                    for (int x=0; x<FWidth; x++)
                    {
	                    // A sample of 200 becomes 600>>2=150.
	                    FPixels[currentPosition++]=sourPixels[sourPosition1++]*3>>2;
                        sourPosition1++;
                    }
                    break;

                case ReduMode_S1_2:
                    for (int x=0; x<FWidth; x++)
                    {
	                    // Halves the sample: 201 becomes 100.
	                    FPixels[currentPosition++]=sourPixels[sourPosition1++]>>1;
                        sourPosition1++;
                    }
                    break;

                default: throw new EIFSFunctionParsError(
                        "TIFSImage Reduc constructor", "ReducType");
            }
        }
    }

//---------------------------------------------------------------------------------------------------------------------------------------

    public TIFSImage(URL url, int AIterCount, boolean AMulticolor,
        int ADecompressionScale, boolean DoUnmergeImage) throws EIFSError
    {
        super();

        // A count of zero or below is rejected before the URL is opened.
        if (AIterCount<= 0)
            throw new EIFSFunctionParsError(
                "TIFSImage constructor", "AIterCount");

        // The scale set here decides the decoded image size and the size a map must have to be
        // treated as a vector-quantisation block.
        FScale=new TScale(ADecompressionScale);

        // Open file
        try {
            // Stream errors from the reader are rethrown as this package's own exception types, so
            // callers only handle EIFS errors.
            FIFSCompressedFile=new TBralaBex(url);
        } catch (EBralaBexBadURL e) {
            throw new EIFSImageBadURL();
        } catch (EBralaBexReadError e) {
            throw new EIFSImageURLReadError();
        }

        // Read headers
        FractalHeader=new TFractalHeader(FIFSCompressedFile);

        // Built from the same stream after the header and given the header and the scale.
        QTree=new TQTree(FractalHeader, FIFSCompressedFile, FScale);

        // Header and tree together must consume the whole stream; any bytes left over make the
        // decode fail.
        if (!FIFSCompressedFile.EOF()) throw new EIFSError("EOF had not been reached :(");

        // Decompression
        int ImageWidth=FScale.IScale(FractalHeader.getWidth());
        int ImageHeight=FScale.IScale(FractalHeader.getHeight());

        // Rejects negative sizes and sizes whose product does not fit in an int, so FLength cannot
        // overflow; 50000x50000 is 2,500,000,000, above Integer.MAX_VALUE, and is rejected.
        if (ImageWidth<0 || ImageHeight<0 || (long)ImageWidth*ImageHeight>Integer.MAX_VALUE)
            throw new EIFSFunctionParsError("TIFSImage constructor", "Image size");

        // The two-argument resize fills every pixel with 128, the mid grey the first pass starts
        // from.
        resize(ImageWidth, ImageHeight);

        // The caller's flag is inverted when the header size is above 5 or the scale is not
        // SCALE_SIZE, and kept otherwise; with a header size of 8 a caller passing false gets
        // blurring.
        DoUnmergeImage= FractalHeader.getSize()>5 || ADecompressionScale!=TScale.SCALE_SIZE? !DoUnmergeImage:DoUnmergeImage;

	    // Maps whose size equals the scaled 2x2 block are drawn from generated code blocks when
	    // the header enables vector quantisation.
	    int VQ_Size=FScale.IScale(TBlock.STD_SIZE);

        // The first pass reads from a reduced copy of the mid-grey start image.
        TIFSImage OldImage=new TIFSImage(this, FractalHeader.getReducType());

        // Blurring runs while AIterCount-I is 2 or less, so in the last two passes: with 5 passes
        // that is I=3 and I=4.
        for(int I=0; I<AIterCount; I++)
        {
            // Every later pass rebuilds the copy from the result of the previous pass, so blocks
            // read the last state and not the pixels being written in this pass.
            if (I!=0) OldImage=new TIFSImage(this, FractalHeader.getReducType());

            for(int C=0; C<QTree.getDecMapCount(); C++)
            {
                TQTree.TDecompressionMap DecompressionMap=QTree.getDecMap(C);

                // Bounds are checked before each copy; the source block is checked only for non-VQ
                // maps, because a VQ map's source coordinates choose a code block instead of a
                // place in the copy.
                checkDecompressionMap(DecompressionMap, OldImage,
                    DecompressionMap.getSize()==VQ_Size && FractalHeader.isUseVQ());

               // The same test as above picks between the generated block and the transformed
               // copy.
               if (DecompressionMap.getSize()==VQ_Size && FractalHeader.isUseVQ())
                    VQCopyFrom(DecompressionMap, FractalHeader.getContrShift());
               else
                    IterateCopyFrom(DecompressionMap, OldImage, FractalHeader.getContrShift());
            }

            // Smooth only during the last two iterations
            if (AIterCount-I<=2 && DoUnmergeImage) BlurImage();

        }

        // draw small blocks

        for(int I=0; I<QTree.getDecMapCount(); I++)
        {
            // After the passes, maps smaller than 8 are drawn once more from OldImage, which was
            // reduced before the last pass, so this drawing is not blurred afterwards; every map
            // was already bounds-checked in the first pass against a copy of the same size.
            TQTree.TDecompressionMap DecompressionMap=QTree.getDecMap(I);

            int v=DecompressionMap.getSize();

            // The else belongs to the inner if, so maps of size 8 or more are skipped here.
            if (v<8)
            if (v==VQ_Size && FractalHeader.isUseVQ())
                VQCopyFrom(DecompressionMap, FractalHeader.getContrShift());
            else
                IterateCopyFrom(DecompressionMap, OldImage, FractalHeader.getContrShift());
        }

        // CreateImage

        CreateImage();
     }

//---------------------------------------------------------------------------------------------------------------------------------------
    private static boolean isBlockInside(int x, int y, int size, int width, int height)
    {
        // The sums are done in long so a coordinate near Integer.MAX_VALUE plus the size cannot
        // wrap to a negative number and pass; x=2147483647 with size 2 is rejected.
        return x>=0 && y>=0 && (long)x+size<=width && (long)y+size<=height;
    }

    /**
     * Runs before any pixel of the map is written, so a map that fails leaves both arrays
     * untouched and no copy indexes outside them.
     */
    private void checkDecompressionMap(TQTree.TDecompressionMap DecompressionMap,
        TIFSImage SourceImage, boolean VQ) throws EIFSFunctionParsError
    {
        int Size=DecompressionMap.getSize();

        if (!isBlockInside(DecompressionMap.getDestX(), DecompressionMap.getDestY(), Size, FWidth, FHeight))
            throw new EIFSFunctionParsError("TIFSImage.CopyFrom", "Destination block");

        if (!VQ && !isBlockInside(DecompressionMap.getSourX(), DecompressionMap.getSourY(), Size,
                SourceImage.FWidth, SourceImage.FHeight))
            throw new EIFSFunctionParsError("TIFSImage.CopyFrom", "Source block");
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    private void BlurImage()
    {
        // Seam spacing comes from the header size, halved when it is above 5: size 8 gives 4, size
        // 4 stays 4.
        int MergeReq=FractalHeader.getSize();
        if (MergeReq>5) MergeReq>>=1;

        // Smooth the seams between blocks, first across rows, then across columns.
        // In true colour images the border between the colour planes is skipped.
        int Center_W2=FWidth>>1;
        // In a true-colour plane the chroma rows start at two thirds of the height, and V starts
        // at half the width; these are the plane borders the loops step over.
        int Center_H1=(FHeight<<1)/3;
        int Position;
        int Last_X;
        int ToAdd;

        // At every multiple of MergeReq the rows y-1 and y are pulled a third of their difference
        // toward each other: 90 above and 30 below give ToAdd=20, leaving 70 and 50.
        for(int y=MergeReq; y<FHeight; y+=MergeReq)
        {
            // The border is skipped only when it falls exactly on a seam row, by moving on to the
            // next seam.
            if (FractalHeader.isTrueColor() && y==Center_H1) y+= MergeReq;
            Position=y*FWidth;

            Last_X=(y-1)*FWidth;

            for(int x=0; x<FWidth; x++)
            {
				// Integer division truncates toward zero, so pairs differing by less than 3 are
				// left unchanged.
				ToAdd=(FPixels[Last_X]-FPixels[Position])/3;

			    FPixels[Last_X++]-=ToAdd;
			    FPixels[Position++]+=ToAdd;
            }
        }

        // Same smoothing across columns, applied after the row pass has already changed the
        // pixels.
        for(int x=MergeReq; x<FWidth; x+=MergeReq)
        {
            if (FractalHeader.isTrueColor() && x==Center_W2) x+= MergeReq;
            Position=0;

            for(int y=0; y<FHeight; y++)
            {
				// Position steps by FWidth each row, so x-1+Position and x+Position are the two
				// pixels on either side of the seam in the current row.
				ToAdd=(FPixels[x-1+Position]-FPixels[x+Position])/3;

			    FPixels[x-1+Position]-=ToAdd;
			    FPixels[x+Position]+=ToAdd;

				Position+=FWidth;
            }
        }
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    private int Bound0255(int a)
    {
        // Clamps to the 0..255 range of one colour channel.
        if (a<0) return 0;
        if (a>255) return 255;

        return a;
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    private void CreateImage()
    {
        // YUV
        if (FractalHeader.isTrueColor())
        {
            // Luma fills the top 2/3 of the pixel map; each chroma row below serves two luma rows.
            // The output is filled from its end.
            int AH=(FHeight<<1)/3;
            // The output holds only the luma rows; chroma rows are read but not shown as rows of
            // their own.
            int Length=AH*FWidth;
            int[] sour4bpp=new int[Length];

            int Position0, Position_Y, Position_U, Position_V;

            int x, Last_X, y, next_y;

            int c_w2=FWidth>>1;

            // The averaging loops stop at Last_X, the even column at FWidth-2 (6 for width 8, and
            // also 6 for width 9), so reading the right-hand chroma neighbour never goes past the
            // half-row; the loop after them finishes the row without averaging.
            Last_X=FWidth-2-(FWidth&1);

        for (y=0; y<AH; y++)
            {
                Position_Y=y*FWidth;
                // Position0 starts at Length-1-y*FWidth and counts down, so pixel (x, y) lands at
                // (FWidth-1-x, AH-1-y): the output is the plane turned by 180 degrees.
                Position0=Length-Position_Y-1;
                // Each chroma row serves two luma rows; for width 8 and AH 4, y=3 uses chroma row
                // 5, with U at index 40 and V at 44.
                Position_U=FWidth*(AH+(y>>1));
                Position_V=Position_U+c_w2;
                next_y=y+1;

                // The last luma row has no chroma row below it to average with, so each chroma
                // sample is used unchanged for two columns; the break ends the row loop, which was
                // about to end anyway.
                if (next_y==AH)
                {
                    for (x=0; x<FWidth; x++)
                    {
        	            int col_y=FPixels[Position_Y++];
        	            int col_v=FPixels[Position_V];
        	            int col_u=FPixels[Position_U];

                        if ((x&1)!=0)
                        {
                            Position_U++;
                            Position_V++;
                        }

                        // RGB
                        sour4bpp[Position0--]=RGB(TColorConverter.R(col_y, col_v), 
                            TColorConverter.G(col_y, col_u, col_v), TColorConverter.B(col_y, col_u));
                    }
                    break;
                }
                else
                {
                    // On even rows the odd columns average the chroma sample with its right-hand
                    // neighbour: column 1 takes (u0+u1)/2 and moves on to u1.
                    if ((y&1)==0)
                    {
                        for(x=0; x<Last_X; x++)
                         {
                            int col_y=FPixels[Position_Y++];
                            int col_v=FPixels[Position_V];
                            int col_u=FPixels[Position_U];

                            if ((x&1)!=0)
                            {
                                col_v=(col_v+FPixels[++Position_V])/2;
                                col_u=(col_u+FPixels[++Position_U])/2;
                            }

                            sour4bpp[Position0--]=RGB(TColorConverter.R(col_y, col_v), 
                                TColorConverter.G(col_y, col_u, col_v), TColorConverter.B(col_y, col_u));
                        }
                    }
                    else
                    {
                        // On odd rows the odd columns average a 2x2 group of chroma samples: the
                        // current one, the one below it (one FWidth further), the right-hand one
                        // and the one below that; the post-increment takes place between the first
                        // and second read.
                        for(x=0; x<Last_X; x++)
                        {
                            int col_y= FPixels[Position_Y++];
                            int col_v= FPixels[Position_V];
                            int col_u= FPixels[Position_U];

                            if ((x&1)!=0)
                            {
                                col_v=(col_v+FPixels[Position_V++ +FWidth]
                                    +FPixels[Position_V]+FPixels[Position_V+FWidth]>>2);

                                col_u=(col_u+FPixels[Position_U++ +FWidth]+
                                    FPixels[Position_U]+FPixels[Position_U+FWidth]>>2);
                            }

                             sour4bpp[Position0--]=RGB(TColorConverter.R(col_y, col_v), 
                                    TColorConverter.G(col_y, col_u, col_v), TColorConverter.B(col_y, col_u));
                        }
                    }

                    // Columns from Last_X to the end take the chroma sample as it is, stepping to
                    // the next one after each odd column.
                    for(; x<FWidth; x++)
                    {
                        int col_y= FPixels[Position_Y++];
                        int col_v= FPixels[Position_V];
                        int col_u= FPixels[Position_U];

                        if ((x&1)!=0)
                        {
                            Position_U++;
                            Position_V++;
                        }

                        sour4bpp[Position0--]=RGB(TColorConverter.R(col_y, col_v), 
                            TColorConverter.G(col_y, col_u, col_v), TColorConverter.B(col_y, col_u));
                    }

                }
            }

        // The Image is built from the new ARGB array, so the YUV planes in FPixels keep their
        // values.
        FImage=Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(FWidth, AH, sour4bpp, 0, FWidth));
        }
        else
         {
            // create grayImage
            for(int c=0; c<FLength; c++)
	            FPixels[c]=RGB(FPixels[c], FPixels[c], FPixels[c]);

            // FPixels now holds ARGB values and not grey levels, and it is the array behind the
            // Image.
            FImage=Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(FWidth, FHeight, FPixels, 0, FWidth));

        }
    }
//---------------------------------------------------------------------------------------------------------------------------------------

    // Copies a transformed source block: symmetry bit 1 flips X, bit 2 flips Y, bit 4 swaps the axes
	private void IterateCopyFrom(TQTree.TDecompressionMap DecompressionMap,
        TIFSImage SourceImage, int AContrast)
    {
        // Inverted maps use a twin routine with the same symmetry handling.
        if (DecompressionMap.isInverse())
        {
            IterateInverseCopyFrom(DecompressionMap, SourceImage, AContrast);
            return;
        }

        int[] DestPixels= this.FPixels;

        int x, y, WidthLess,
            VAL;

        // Destination and source offsets each use their own image's width, because the source is
        // the half-size copy.
        int DestPosition=DecompressionMap.getDestX()+
            DecompressionMap.getDestY()*FWidth;

   	    int[] SourPixels=SourceImage.FPixels;

        int SourPosition=DecompressionMap.getSourX()+
            DecompressionMap.getSourY()*SourceImage.FWidth;

        int FullSize=DecompressionMap.getSize();
        int Size1=FullSize-1;

        // Each output is clamp((src*MulCntr>>AContrast)+AddCntr): src 100, cntr 3, contrast 2 and
        // shift 10 give 300>>2=75, then 85.
        int AddCntr=DecompressionMap.getShift();
        int MulCntr=DecompressionMap.getCntr();
        int symmetry=DecompressionMap.getSymmetry();

		int SourWidth=SourceImage.FWidth;
        int DestWidth=this.FWidth;


        // With the diagonal bit each source row is written down a destination column: DestPos
        // starts at column y and steps by DestWidth, so the block is transposed before the flips
        // take effect.
        if ((symmetry&TBlock.FlipDiag)!=0)
        {
            if ((symmetry&TBlock.FlipY)!=0)
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    // Both flips together: source row Size1-y is read from its right end, so
                    // destination column y row x takes source (Size1-x, Size1-y).
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition+Size1;
                        for(x=0; x<FullSize; x++)
                        {
                            VAL=(SourPixels[SourcePos--]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos]=Bound0255(VAL);
			                DestPos+= DestWidth;
                        }
                    }
                }
                else
                {
                    // Row order is reversed but each row is read left to right: for size 4,
                    // destination column 0 takes source row 3.
                    for(y=0; y<FullSize; y++)
                    {

                        int DestPos=DestPosition+y;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition;
                        for(x=0; x<FullSize; x++)
                        {
                            VAL=(SourPixels[SourcePos++]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos]=Bound0255(VAL);
			                DestPos+= DestWidth;
                        }
                    }
                }
            }
            else
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    // Rows in order, each read from its right end: for size 4, destination (0, 1)
                    // takes source (3, 0).
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
                        int SourcePos=SourPosition+Size1+y*SourWidth;

                        for(x=0; x<FullSize; x++)
                        {
                             VAL=(SourPixels[SourcePos--]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }

                    }
                }
                else
                {
                    // Plain transpose: destination (x, y) takes source (y, x).
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
                        int SourcePos=SourPosition+y*SourWidth;
                        for(x=0; x<FullSize; x++)
                        {
                            VAL=(SourPixels[SourcePos++]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }
                    }
		        }
            }
        }
        else
        {
            if ((symmetry&TBlock.FlipY)!=0)
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        // Without the diagonal bit rows are written along destination rows, one
                        // step per pixel.
                        int DestPos=DestPosition+y*FWidth;
		                WidthLess=(Size1-y)*SourWidth;

                        // Both flips: destination (x, y) takes source (Size1-x, Size1-y), a
                        // 180-degree turn.
                        int SourcePos=WidthLess+SourPosition+Size1;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=(SourPixels[SourcePos--]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos++]= Bound0255(VAL);
                        }
                    }
                }
                else
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
		                WidthLess=(Size1-y)*SourWidth;

                        // Rows bottom to top, each read left to right: a vertical mirror.
                        int SourcePos=WidthLess+SourPosition;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=(SourPixels[SourcePos++]*MulCntr>>AContrast)
                                +AddCntr;
			                DestPixels[DestPos++]= Bound0255(VAL);
                        }

                    }
                }
            }
            else
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
                        // Rows top to bottom, each read right to left: for size 4, destination (0,
                        // y) takes source (3, y).
                        int SourcePos=SourPosition+Size1+y*SourWidth;

                        for(x=0; x<FullSize; x++)
                        {
                             VAL=(SourPixels[SourcePos--]*MulCntr>>AContrast)+AddCntr;
		    	              DestPixels[DestPos++]= Bound0255(VAL);

                        }
                    }
		        }
                else
                {
                    // No symmetry bits: a straight block copy with only the brightness change.
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
                        int SourcePos=SourPosition+y*SourWidth;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=(SourPixels[SourcePos++]*MulCntr>>AContrast)+AddCntr;
			                DestPixels[DestPos++]= Bound0255(VAL);
                        }
                    }
                }
            }

        }
    }

//---------------------------------------------------------------------------------------------------------------------------------------
    // Same as IterateCopyFrom, but with the source brightness inverted
    private void IterateInverseCopyFrom(TQTree.TDecompressionMap DecompressionMap,
        TIFSImage SourceImage, int AContrast)
    {
        // The source sample is replaced by 255 minus itself before the brightness change; the six
        // symmetry cases walk the blocks exactly as in IterateCopyFrom.
        int[] DestPixels= this.FPixels;

        int x, y, WidthLess,
            VAL;

        int DestPosition=DecompressionMap.getDestX()+
            DecompressionMap.getDestY()*FWidth;
   	    int[] SourPixels=SourceImage.FPixels;

        int SourPosition=DecompressionMap.getSourX()+
            DecompressionMap.getSourY()*SourceImage.FWidth;

        int FullSize=DecompressionMap.getSize();
        int Size1=FullSize-1;

        int AddCntr=DecompressionMap.getShift();
        int MulCntr=DecompressionMap.getCntr();

        int symmetry=DecompressionMap.getSymmetry();

		int SourWidth=SourceImage.FWidth;
        int DestWidth=this.FWidth;


        if ((symmetry&TBlock.FlipDiag)!=0)
        {
            if ((symmetry&TBlock.FlipY)!=0)
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition+Size1;
                        for(x=0; x<FullSize; x++)
                        {
                             // A source of 200 becomes 55; with cntr 4, contrast 2 and shift 0 the
                             // output is 220>>2=55.
                             VAL=((255-SourPixels[SourcePos--])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }
                    }
                }
                else
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos++])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }

                    }
                }
            }
            else
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
                        int SourcePos=SourPosition+Size1+y*SourWidth;

                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos--])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }

                    }
                }
                else
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y;
                        int SourcePos=SourPosition+y*SourWidth;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos++])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos]= Bound0255(VAL);
			                DestPos+= DestWidth;
                        }
                    }
		        }
            }
        }
        else
        {
            if ((symmetry&TBlock.FlipY)!=0)
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition+Size1;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos--])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos++]= Bound0255(VAL);
                        }
                    }
                }
                else
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
		                WidthLess=(Size1-y)*SourWidth;

                        int SourcePos=WidthLess+SourPosition;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos++])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos++]= Bound0255(VAL);
                        }

                    }
                }
            }
            else
            {
                if ((symmetry&TBlock.FlipX)!=0)
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
                        int SourcePos=SourPosition+Size1+y*SourWidth;

                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos--])*MulCntr>>AContrast)
                                +AddCntr;

		    	              DestPixels[DestPos++]= Bound0255(VAL);

                        }
                    }
		        }
                else
                {
                    for(y=0; y<FullSize; y++)
                    {
                        int DestPos=DestPosition+y*FWidth;
                        int SourcePos=SourPosition+y*SourWidth;
                        for(x=0; x<FullSize; x++)
                        {
                             VAL=((255-SourPixels[SourcePos++])*MulCntr>>AContrast)
                                +AddCntr;

			                DestPixels[DestPos++]= Bound0255(VAL);
                        }
                    }
                }
            }

        }
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    private int RGB(int R,int G,int B)
    {
        // Channels are ORed, not masked, so each must already be in 0..255 or it spills into the
        // neighbouring channel; alpha is always opaque.
        return 0xFF000000|(R<<16)|(G<<8)|B;
    }
//---------------------------------------------------------------------------------------------------------------------------------------

    private class TBlock
    {
        /**
         * FBytes holds FBlWidth*FBlHeight samples in row-major order, so a 2x2 block is laid out
         * as 0 1 over 2 3.
         */
        int FBlWidth, FBlHeight, FBlLength;
        int[] FBytes;

        /**
         * Symmetry bits as read from a map; Map and the copy routines test the same three bits.
         */
        final static int FlipX  =0x01;
        final static int FlipY  =0x02;
        final static int FlipDiag=0x04;

        // Builds a 2x2 VQ block from its position in the code table
        TBlock(int Ax, int Ay, int Ac_Size) throws EIFSFunctionParsError
        {
            // Entry 0 is always 255 and the odd or even Ax decides whether entry 2 or entry 3 is
            // 0. With Ac_Size 16: Ax=5, Ay=3 gives 255, 3*256/17=45, 0, 4*256/17=60; Ax=4, Ay=3
            // gives 255, 45, 4*200/16=50, 0.
            Alloc(STD_SIZE, STD_SIZE);

			FBytes[0]=255;

            int VxDiv2= Ax/2;

		    // Ax/2 and Ay may each be equal to Ac_Size but not greater.
		    if (VxDiv2>Ac_Size) throw new EIFSFunctionParsError(
                "TIFSImage.TBlock.InitVQBlock", "Big X value");

		    if (Ay>Ac_Size) throw new EIFSFunctionParsError(
                "TIFSImage.TBlock.InitVQBlock", "Big Y value");

            if ((Ax&1)!=0)
            {
                FBytes[1]=(1+VxDiv2)*256/(1+Ac_Size);
                FBytes[2]=0;
                FBytes[3]=(1+Ay)*256/(1+Ac_Size);
            }
		    else
            {
                FBytes[1]=(1+VxDiv2)*256/(1+Ac_Size);
                FBytes[2]=(1+Ay)*200/Ac_Size;
                FBytes[3]=0;
            }
        }

        /**
         * Copy with its own array, used by Map as an unchanging snapshot.
         */
        TBlock(TBlock sour)
        {
            CopyFrom(sour);
        }

        /**
         * Only 2x2 blocks can be scaled, and only to size 2 (a copy) or size 1 (the clamped
         * average of the four entries: 255+45+0+60 gives 360>>2=90); any other size throws.
         */
        TBlock(TBlock sour, int AToSize) throws EIFSFunctionParsError
        {
            if (sour.isStd() &&
                (AToSize==TBlock.STD_SIZE || AToSize==TBlock.HALF_STD_SIZE))
            {
                if (AToSize==TBlock.STD_SIZE)
                {
                    CopyFrom(sour);
                }
                else
                {
                    Alloc(HALF_STD_SIZE, HALF_STD_SIZE);

                    int[] c_sour=sour.FBytes;
                    FBytes[0]=Bound0255(c_sour[0]+c_sour[1]+
                                c_sour[2]+c_sour[3]>>2);
                }
            }
            else throw new EIFSFunctionParsError(
                "TIFSImage.TBlock.ScaleFrom constructor",
                    "Undefined for this size: "+AToSize);

        }

        /**
         * Always allocates a fresh zeroed array, so earlier contents are dropped.
         */
        void Alloc(int AWidth, int AHeight)
        {
            FBlWidth=AWidth;
            FBlHeight=AHeight;
            FBlLength=FBlWidth*FBlHeight;
            FBytes=new int[FBlLength];
        }

        void CopyFrom(TBlock sour)
        {
            Alloc(sour.FBlWidth, sour.FBlHeight);

            for(int i=0; i<FBlLength; i++)
                FBytes[i]=sour.FBytes[i];
        }

        /**
         * Reads from a snapshot copy while writing this block, since most cases read entries that
         * an earlier assignment has already overwritten.
         */
        void Map(int vq_symmetry) throws EIFSFunctionParsError
        {
            if (!isStd()) throw new EIFSFunctionParsError(
                "TIFSImage.TBlock.Map","!StdBlock");

		    TBlock block=new TBlock(this);

		    int[] FBytes_=block.FBytes;

            // With the diagonal bit the transpose swaps entries 1 and 2; the flip bits then
            // permute the result, e.g. the diagonal bit with FlipX alone gives 1 3 over 0 2.
            if ((vq_symmetry&TBlock.FlipDiag)!=0)
            {
                if ((vq_symmetry&TBlock.FlipY)!=0)
                {
                    if ((vq_symmetry&TBlock.FlipX)!=0)
                    {
                        FBytes[0]=FBytes_[3];
                        FBytes[1]=FBytes_[1];
                        FBytes[2]=FBytes_[2];
                        FBytes[3]=FBytes_[0];
                    }
                    else
                    {
                        FBytes[0]=FBytes_[2];
                        FBytes[1]=FBytes_[0];
                        FBytes[2]=FBytes_[3];
                        FBytes[3]=FBytes_[1];
                    }
                }
                else
                {
                    if ((vq_symmetry&TBlock.FlipX)!=0)
                    {
                        FBytes[0]=FBytes_[1];
                        FBytes[1]=FBytes_[3];
                        FBytes[2]=FBytes_[0];
                        FBytes[3]=FBytes_[2];
                    }
                    else
                    {
                        FBytes[0]=FBytes_[0];
                        FBytes[1]=FBytes_[2];
                        FBytes[2]=FBytes_[1];
                        FBytes[3]=FBytes_[3];
                    }
                }
            }
            else
            {
                // Without the diagonal bit, FlipX swaps the two columns, FlipY swaps the two rows,
                // and both together reverse all four entries.
                if ((vq_symmetry&TBlock.FlipY)!=0)
                {
                    if ((vq_symmetry&TBlock.FlipX)!=0)
                    {
                        FBytes[0]=FBytes_[3];
                        FBytes[1]=FBytes_[2];
                        FBytes[2]=FBytes_[1];
                        FBytes[3]=FBytes_[0];
                    }
                    else
                    {
                        FBytes[0]=FBytes_[2];
                        FBytes[1]=FBytes_[3];
                        FBytes[2]=FBytes_[0];
                        FBytes[3]=FBytes_[1];
                    }
                }
                else
                {
                    if ((vq_symmetry&TBlock.FlipX)!=0)
                    {
                        FBytes[0]=FBytes_[1];
                        FBytes[1]=FBytes_[0];
                        FBytes[2]=FBytes_[3];
                        FBytes[3]=FBytes_[2];
                    }
                    else
                    {
                        // Identity: the block stays as it is
                    }
                }
            }
        }

        /**
         * True only for a 2x2 block; Map and the scaling constructor both require it.
         */
        boolean isStd()
        {
            return (FBlWidth==STD_SIZE && FBlHeight==STD_SIZE);
        }

        static final int STD_SIZE=2, HALF_STD_SIZE=1;

    }

//---------------------------------------------------------------------------------------------------------------------------------------

    private void VQCopyFrom(TQTree.TDecompressionMap DecompressionMap, int AContrast) throws EIFSFunctionParsError
    {
        // The map's source coordinates choose the code block, with 16 as the limit passed to the
        // generating constructor.
        TBlock block=new TBlock(
            DecompressionMap.getSourX(), DecompressionMap.getSourY(), 16);

	    // Mapping
        block.Map(DecompressionMap.getSymmetry());

        int FullSize=DecompressionMap.getSize();

       // Scaling allows only sizes 2 and 1, so any VQ map of another size makes the decode throw.
       TBlock block2=new TBlock(block, FullSize);

        int AddCntr=DecompressionMap.getShift();
        int MulCntr=DecompressionMap.getCntr();

        // block2's samples are read row-major with width FullSize, which matches its own width;
        // the inverse flag is not applied here.
        int DestPosition=DecompressionMap.getDestX()+
            DecompressionMap.getDestY()*FWidth;

        int BlockPos=0;
        int[] BlockBytes=block2.FBytes;

		for(int y=0; y<FullSize; y++)
        {
	        int DestPos=DestPosition+y*FWidth;
			for(int x=0; x<FullSize; x++)
            {
			        FPixels[DestPos++]=Bound0255((BlockBytes[BlockPos++]*MulCntr>>AContrast)+AddCntr);
            }
        }
    }

    //---------------------------- Интерфейс ---------------------------------

    public Image getImage()
    {
        // Null for reduced copies, which never call CreateImage.
        return FImage;
    }

    private void resize(int Width, int Height)
    {
        // New pixels start at mid grey 128.
        resize(Width, Height, 128);
    }

    // A negative fill colour leaves the new pixels unset
    private void resize(int Width, int Height, int AFillColor)
    {
        // Allocates a new array on every call; with a negative fill colour the pixels keep Java's
        // default of 0 until they are written.
        FWidth=Width;
        FHeight=Height;
        FLength=Width*Height;
        FPixels=new int[FLength];

        if (AFillColor>=0) setPixelsValue(AFillColor);
    }

    private void setPixelsValue(int Value)
    {
        // Fills all FLength pixels with the same value.
        for(int c1=0; c1<FLength; c1++)
            FPixels[c1]=Value;
    }

    class TDecompressionMap
    {
         private int   
            sour_x, 
            sour_y,
            dest_x, 
            dest_y;

            private int shift;
            private int cntr;
            private int size;
            private char symmetry;
            private char invers;
    }
}
