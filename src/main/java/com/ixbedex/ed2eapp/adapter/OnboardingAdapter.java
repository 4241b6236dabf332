/*
 * Drives the onboarding ViewPager. Titles and descriptions are read once from resource arrays in
 * the constructor. Each page is inflated from child_onboarding and filled with the title,
 * description and image at its index, then added to the container. The page's view is returned as
 * its key, isViewFromObject matches on that same view, and destroyItem removes it. The page count
 * is the number of titles, so the description and image arrays need at least that many entries.
 */
package com.ixbedex.ed2eapp.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ixbedex.ed2eapp.R;

public class OnboardingAdapter extends PagerAdapter {

    LayoutInflater inflater;
    Context context;

    // List of titles
    public String[] onboarding_titles;
    public int[] onboarding_images;
    public String[] onboarding_descriptions;

    public OnboardingAdapter(Context context){
        this.context = context;

        this.onboarding_titles = context.getResources().getStringArray(R.array.array_onboarding_titles);
        this.onboarding_images = context.getResources().getIntArray(R.array.array_onboarding_images);
        this.onboarding_descriptions = context.getResources().getStringArray(R.array.array_onboarding_descriptions);
    }

    /**
     * @return
     * the number of titles
     */
    @Override
    public int getCount() {
        // The title array decides how many pages exist. A shorter description array would throw an
        // index error on the later pages.
        return onboarding_titles.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A plain identity check works because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    /**
     *
     * @param container
     * @param position
     * @param object
     * @description This will remove the page view at the given position from the viewpager container
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the root of child_onboarding to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    /**
     *
     * @param container
     * @param position
     * @return
     * This will return a container object
     */
    @Override
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the view is added explicitly below. Attaching it here as
        // well would add it twice and throw.
        View itemView = inflater.inflate(R.layout.child_onboarding, container, false);

        TextView textView_title = (TextView)itemView.findViewById(R.id.child_onboarding_textView_title);
        ImageView imageView_image = (ImageView) itemView.findViewById(R.id.child_onboarding_imageView_image);
        TextView textView_description = (TextView) itemView.findViewById(R.id.child_onboarding_textView_desc);

        //Display title, image and description
        textView_title.setText(onboarding_titles[position]);
        textView_description.setText(onboarding_descriptions[position]);

        //Display list of images using their index
        TypedArray array = context.getResources().obtainTypedArray(R.array.array_onboarding_images);

        int resourceId = array.getResourceId(position, -1);
        imageView_image.setImageResource(array.getResourceId(position, -1));

        // The TypedArray is released once the id has been read, so it must not be touched after
        // this line.
        array.recycle();
        container.addView(itemView);

        // The returned view is the key the pager later passes to isViewFromObject and destroyItem.
        return itemView;
    }
}
