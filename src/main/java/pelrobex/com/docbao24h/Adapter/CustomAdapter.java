/*
 * Binds each Article in the shared list to a row inflated from my_grid, setting its title, source
 * and a thumbnail that Picasso loads from article.thumb. The owner must set width, height and
 * placeholder after construction and before rows are drawn, because every Picasso request reads
 * them. The list passed in is kept by reference, so the owner changes it in place and then calls
 * notifyDataSetChanged.
 */
package pelrobex.com.docbao24h.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pelrobex.com.docbao24h.Model.Article;
import pelrobex.com.docbao24h.R;

public class CustomAdapter extends ArrayAdapter<Article> {

    /**
     * Public so the owning fragment can set them after building the adapter; width and height are
     * the pixel size Picasso resizes each thumbnail to.
     */
    public Drawable placeholder;
    public int width;
    public int height;
    Article article;
    /**
     * The same list object handed to the superclass, so edits made by the owner show here without
     * a copy.
     */
    ArrayList<Article> array;
    private Context context;
    public CustomAdapter(Context context, int resource, ArrayList<Article> objects) {
        super(context, resource, objects);
        this.array = objects;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        return position % 2;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when the list has no recycled view to offer; a recycled row
        // keeps its old text and image until they are overwritten below.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.my_grid, null);
        }

        // The field is overwritten on every call and only read within that call.
        article = array.get(position);

        if (article != null) {

            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            TextView tvSource = (TextView) convertView.findViewById(R.id.source);

            tvTitle.setText(article.title);
            tvSource.setText(article.source);
            ImageView imageviewThumb = (ImageView) convertView.findViewById(R.id.imageviewThumb);
            // view image from remote address
            PreferenceManager.getDefaultSharedPreferences(context);
            Picasso.with(context).load(article .thumb).resize(width,height).placeholder(placeholder).into(imageviewThumb);
        }

        return convertView;
    }
}
