/*
 * Grid item contract giving how many columns and rows a cell spans.
 */
package com.daltavik.metapod;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

public interface PodcastAsymGridItem extends AsymmetricItem
{
	@Override
	int getColumnSpan();
	@Override
	int getRowSpan();
}
