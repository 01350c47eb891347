package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Una vista RecyclerView que se desacopla de su adaptador cuando se desconecta de la ventana.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // Dropping the adapter on detach lets it and its item views be released; passing true
        // recycles the current views rather than keeping them.
        swapAdapter(null, true);
    }

}
