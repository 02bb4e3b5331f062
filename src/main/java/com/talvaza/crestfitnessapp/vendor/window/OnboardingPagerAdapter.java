/*
 * Supplies a ViewPager with three fixed onboarding pages. Each page is inflated from
 * item_onboarding and filled with the image, title and description stored at the same index of
 * three parallel arrays. The pager calls instantiateItem to build and attach a page, and
 * destroyItem to detach it. The returned page view is also the key object the pager keeps, which
 * isViewFromObject compares by identity.
 */
package com.talvaza.crestfitnessapp.vendor.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.talvaza.crestfitnessapp.vendor.R;

public class OnboardingPagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;

    /**
     * The three arrays are parallel, so index i of each describes page i. They must keep equal
     * lengths, because getCount reads only imageIds; a shorter titles or descriptions array would
     * fail on the last page.
     */
    private int[] imageIds = {R.drawable.boarding2,R.drawable.boarding1
            ,R.drawable.boarding3};
    private String[] titles = {"Manage Products","Manage Quotations","Share Quotations"};
    private String[] descriptions = {"Add your products details and manage on your finger tips"
    ,"Generate quotations anywhere, anytime with ease and share","Share quotations in PDF or Image format instantly."};


    OnboardingPagerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page's key object.
        return view == ((LinearLayout)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false so the view is not added twice; it is attached once, explicitly,
        // by addView below.
        View view = inflater.inflate(R.layout.item_onboarding, container, false);
        ImageView imageView = view.findViewById(R.id.ivMain);
        TextView textViewHeading = view.findViewById(R.id.tvHeading);
        TextView textView = view.findViewById(R.id.tvContent);
        imageView.setImageResource(imageIds[position]);
        textViewHeading.setText(titles[position]);
        textView.setText(descriptions[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
