/*
 * Binds each object of a JSON array to a row of a list or a cell of a grid, taking title,
 * description and image from configurable keys. The setters store keys, layout, colours and
 * columns, and getView reads them again on every call. getCount sizes the view from the array and
 * pads a grid to whole rows. getView reuses rows through a ViewHolder, colours them by scheme and
 * position, fills the text views, and hands image loading and prefetching to the application's
 * image manager.
 */
package com.zenbevia;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAdapter extends ArrayAdapter<String> {

	private JSONArray datas;
	/**
	 * Compared with R.layout.listitem and R.layout.griditem to choose padding and colouring; any
	 * other layout gets no padding and, under the default scheme, no background change.
	 */
	private int layout;
	private Activity context;
	static class ViewHolder {
		public TextView title;
		public TextView description;
		public ImageView image;
	}
	private String titlekey;
	private String titlestyle;
	private String desckey;
	private String descstyle;
	private boolean contactimg;
	private String bgscheme;
	private int bgcolor;
	private String imagekey;
	private boolean showImage;
	private String imagesizekey;
	/**
	 * getCount pads to this value and the alternate scheme counts grid rows by it, so cells line
	 * up only when it equals the grid's column count.
	 */
	private int numCols;
	private int imgdefaultsize;
	private boolean imgresizable;
	private AppsBuilderApplication app;

	public AppsBuilderAdapter(Activity context,JSONArray jsonArray,int layout) {
		// ArrayAdapter's own list stays empty; getCount and getView are overridden to read datas
		// instead.
		super(context, R.layout.listitem);
		this.context = context;
		this.datas = jsonArray;
		this.layout = layout;
		contactimg = false;
		titlekey="nome";
		titlestyle="cat_title";
		desckey="descrizione";
		descstyle="cat_desc";
		imagekey="img";
		imagesizekey="imgsize";
		showImage = true;
		bgscheme="";
		bgcolor=0;
		numCols=2;
		imgdefaultsize=60;
		imgresizable=true;
		app=(AppsBuilderApplication)context.getApplication();
	}

	public void setTitleKeys(String key,String style) {
		titlekey = key;
		titlestyle = style;
	}

	public void setDescriptionKeys(String key,String style) {
		desckey = key;
		descstyle = style;
	}

	public void setImageKey(String key,boolean resizable,int defaultsize) {
		imgresizable=resizable;
		imgdefaultsize=defaultsize;
		imagekey = key;
	}

	public void setLayout(int layoutcode) {
		layout = layoutcode;
	}

	/**
	 * Does not call notifyDataSetChanged, so the view shows the new rows only after it is next
	 * notified or laid out.
	 */
	public void setItems(JSONArray items) {
		datas = items;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;	
	}

	public void setBgColor(int bgcolor,String scheme)
	{
		bgscheme=scheme;
		this.bgcolor=bgcolor;
	}

	@Override
	public int getCount() {
		// No items, as after a failed download, show as an empty list.
		int l =datas == null ? 0 : datas.length();
		if(layout == R.layout.griditem){		
			// Example: 5 items in 2 columns give ceil(2.5) = 3 rows, so 6 cells; getView's lookup
			// of the sixth throws a JSONException, which is caught, so that cell gets its
			// background but no new text or image.
			double row = Math.ceil( (double)l/numCols );
			//to show an equal number of table cells 
			l =(int) (numCols * row);
		}
		return l;


	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// Inflation, the lookups and the fonts happen only for new rows; recycled rows reuse the
		// holder kept in their tag.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			holder = new ViewHolder();
			rowView = inflater.inflate(layout,parent,false);
			holder.title = (TextView)rowView.findViewById(R.id.title);
			if (holder.title != null && titlestyle != null)
				Utility.setFont(context, holder.title, titlestyle);
			holder.description = (TextView)rowView.findViewById(R.id.description);
			if (holder.description != null && descstyle != null)
				Utility.setFont(context, holder.description, descstyle);
			holder.image = (ImageView)rowView.findViewById(R.id.image);
			rowView.setTag(holder);
		}
		else
			holder = (ViewHolder)rowView.getTag();
		// With no scheme, odd list positions get bgcolor and even ones are transparent, and every
		// grid cell gets bgcolor; an unknown scheme leaves a recycled row's background as it was.
		if(bgscheme.equals(""))
		{
			if(layout == R.layout.listitem){
				if (position%2 ==1)
					rowView.setBackgroundColor(bgcolor);
				else
					rowView.setBackgroundColor(Color.TRANSPARENT); 
			}
			else if(layout == R.layout.griditem){
				rowView.setBackgroundColor(bgcolor); 
			}
		}
		else if(bgscheme.equals("full"))
			rowView.setBackgroundColor(bgcolor);  
		else if(bgscheme.equals("alternate"))
			if(layout == R.layout.listitem){
				if (position%2 ==1)
					rowView.setBackgroundColor(bgcolor);
				else
					rowView.setBackgroundColor(Color.TRANSPARENT); 
			}
			else if(layout == R.layout.griditem){
				// Stripes whole grid rows: with 2 columns, positions 2 and 3 fall in row 1 and are
				// coloured, while 0, 1, 4 and 5 are not.
				int p=position/numCols;
				if (p%2 ==1)
					rowView.setBackgroundColor(bgcolor);
				else
					rowView.setBackgroundColor(Color.TRANSPARENT);
			}
		try {
			JSONObject elem = datas.getJSONObject(position);
			JSONObject layoutoption = elem.optJSONObject("layoutoption");
			JSONObject pageoption = elem.optJSONObject("pageoption");
			// a clickable row consumes the touch, so disabled items get no item click
			if(pageoption != null && pageoption.has("disabled")){
				rowView.setClickable(true);
				rowView.setFocusable(true);
			}
			else{
				rowView.setClickable(false);
				rowView.setFocusable(false);
			}
			String s;
			if (holder.title!=null) {
				// getString throws when the key is missing, which skips the rest of this row's
				// binding, description and image included.
				s = elem.getString(titlekey);
				if (s.length() != 0 && !(layoutoption != null && layoutoption.has("hideTitle"))) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(s);
				}
				else holder.title.setVisibility(View.GONE);
			}
			if (holder.description!=null) {
				s = elem.getString(desckey);
				if (s.length() != 0 && !(layoutoption != null && layoutoption.has("hideDescription"))) {
					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(s);
				}
				else holder.description.setVisibility(View.GONE);
			}
			if (holder.image != null && showImage) {
				// Clears a recycled row's previous picture so it does not show while the new one
				// loads.
				holder.image.setImageBitmap(null);
				if(imgresizable){
					// optInt also reads numeric strings, such as the "60" that setTab stores; the
					// value becomes the width and height in pixels.
					int imagesize=elem.optInt(imagesizekey,imgdefaultsize);
					ViewGroup.LayoutParams l=holder.image.getLayoutParams();
					l.height=imagesize;
					l.width=imagesize;
					holder.image.setLayoutParams(l);
				}
				String url;
				if (contactimg)
					url="/images/default/category/"+elem.getString("type")+".png";
				else
					url = elem.optString(imagekey,"");
				if (url.equals(""))
					holder.image.setVisibility(View.GONE);
				else {
					holder.image.setVisibility(View.VISIBLE);
	                prefetch( position, 15 );
					app.displayImage(url,context,holder.image);
				}
			}
			else if (holder.image != null)
				holder.image.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}

	public void setContactImg(boolean contactImg) {
		contactimg = contactImg;
	}

    public void prefetch(int index,int num) {
        int k=0;
        // Walks at most num entries from index, stopping at the array's end and skipping entries
        // without imagekey; each goes through fetchImage.
        for(int i=index; i<datas.length() && k<num; i++,k++) {
            try {
                if(datas.getJSONObject(i).has(imagekey))
                    app.fetchImage(datas.getJSONObject(i).getString(imagekey),context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	public void setNumColumns(int col){
		numCols=col;

	}

}
