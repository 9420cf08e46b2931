/*
 * Empty abstract RecyclerView.Adapter base that the header and footer adapter extends.
 */
package com.zoho.creator.customviews.customrecyclerview

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractBaseAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>()
