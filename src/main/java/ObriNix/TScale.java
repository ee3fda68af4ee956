/*
 * Scales values by FScale/2 with integer division; the default of 2 returns input unchanged, while
 * FScale 3 maps 5 to 7.
 */
package ObriNix;

class TScale {
    protected static final int SCALE_SIZE = 2;

    public TScale() {
    		FScale = SCALE_SIZE;
    }
    
    public TScale(int val) {
        FScale = val;
    }

    public int IScale(int A) {
        if (FScale == SCALE_SIZE)
            return A;
        else
            return (FScale * A) / SCALE_SIZE;
    }

    private int FScale = SCALE_SIZE;
};
