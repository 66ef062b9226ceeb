package brirovel.weihuishang.anzvdfsi.view;

/**
 * Callback that receives the new scroll offset along with the maximum offset.
 */
public interface OnScrollChangedListener {

    /**
     * @param scrollX scroll the offset
     */
    void onScrollChanged(int scrollX,int maxScrollX);
}
