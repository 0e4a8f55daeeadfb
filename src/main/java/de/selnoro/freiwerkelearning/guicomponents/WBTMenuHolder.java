/*
 * Node view holder for the tree-view library: for each menu node it builds a plain TextView with
 * the item's text and 10 pixels of padding on every side.
 */
package de.selnoro.freiwerkelearning.guicomponents;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * Zeigt einen Eintrag des WBT Menues als Text an.
 */
public class WBTMenuHolder extends TreeNode.BaseNodeViewHolder<WBTMenuItem> {

    public WBTMenuHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, WBTMenuItem value) {
        TextView textView = new TextView(context);
        textView.setText(value.text);
        textView.setPadding(10, 10, 10, 10);
        return textView;
    }
}
