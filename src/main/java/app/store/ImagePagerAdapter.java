/*
 * Builds ViewPager pages, one inflated image view per name; Glide fetches each image by appending
 * the name to the uploads path. A page is added to the container when it is created and removed
 * when it is destroyed, and the page view serves as its own key.
 */
package app.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.talvaza.crestfitnessapp.vendor.R;

import java.util.List;

/**
 * One page per product image name, loaded from the product uploads.
 */
public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    List<String> images;

    public ImagePagerAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_page, container, false);
        ImageView imageView = view.findViewById(R.id.iv_image);
        Glide.with(context).load("https://shop.example/uploads/product/" + images.get(position)).into(imageView);
        // The adapter must attach the page itself, because the inflate call above did not attach
        // it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
