package cc.polka.nanduti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import polka.adapters.PLKListViewAdapter;
import polka.etc.Commons;
import polka.ui.dialogs.PLKAlert;
import polka.ui.images.CustomVolleyRequestQueue;
import polka.ui.scroll.PLKScrollViewPaginator;
import polka.utils.PLKApplication;

/**
 * Its slug constructor argument is not kept across fragment re-creation, which is why the
 * ValidFragment lint check is suppressed.
 */
@SuppressLint("ValidFragment")
public class NewsList extends ListFragment implements PLKListViewAdapter.Listener{
	
	protected int limit;
    protected int page;
    
    protected String slug;
    PLKScrollViewPaginator paginator;
    PLKListViewAdapter adapter;
    RelativeLayout loader;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the audio flag of the most recently bound or clicked post. The header click computes
     * its own post's flag instead.
     */
    Boolean isAudio;
    
    RelativeLayout emptyPanel;
    
    View view;
    
	public NewsList(String slug) {
        super();
        
        this.slug = slug;
        this.page = 0;
        this.limit = 5;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.news_container, container, false);
		this.view = view;
		
		loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		emptyPanel = (RelativeLayout) view.findViewById(R.id.emptyPanel);
		emptyPanel.setVisibility(View.GONE);
		
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				
				 requestByCategories(1, true);
			}
		});
		
		Button retryBtn = (Button) emptyPanel.findViewById(R.id.btn_retry);
		
		retryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loader.setVisibility(View.VISIBLE);
					emptyPanel.setVisibility(View.GONE);
					requestByCategories(1, true);
					}
		});
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Each new list gets its own header: the old one belongs to the old list.
		header = inflater.inflate(R.layout.header_news, getListView(), false);
		
		getListView().addHeaderView(header);
		
		// The adapter survives view re-creation. When it already exists, this branch reuses its
		// data instead of requesting again.
		if(this.adapter == null){
			getListView().setVisibility(View.GONE);
			adapter = new PLKListViewAdapter( getActivity(), R.layout.news_list_cell, this);
		}else{
			
			this.emptyPanel.setVisibility(View.GONE);
			this.stopLoaders();
			
			if(headerPost != null)
				setHeader(headerPost);
			else
				getListView().setVisibility(View.GONE);
		}
		
		setListAdapter(this.adapter);
		
		// Each new list gets its own paginator, made after the adapter is set: on a section with no
		// page loaded yet it starts loading the first page at once.
		paginator = new PLKScrollViewPaginator(getActivity(), getListView(), R.layout.paginate_footer_view, new PLKScrollViewPaginator.Listener(){
	
			@Override
			public void scrollViewDidStartLoading() {
				
				// The page number advances only when the response arrives, so a failed load
				// retries the same page. While a revisited section's paginator is being built
				// (still null here) nothing is asked: it asks when scrolled near its end.
				if(paginator != null || page == 0)
					requestByCategories(page + 1, false);
			}
		});
		// Paging stays on only if every page loaded was full (the first page puts its first post
		// in the header and the rest in the list; later pages put all their posts in the list).
		paginator.setEnabled(page > 0 && adapter.getCount() >= page * limit - 1);
		
	}
	
	View header;
	JSONObject headerPost;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.view = null;
		// The paginator is rebuilt with the new ListView in onViewCreated.
		paginator.invalidate();
		paginator = null;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	private void stopLoaders(){
		
		this.loader.setVisibility(View.GONE);
		this.refreshLayout.setRefreshing(false);
		
		if(paginator != null)
			paginator.stopLoading();
	}
	
	public void requestByCategories(final int pagenum, final boolean replace){
		
		
		// Page numbers start at 1. The refresh and retry handlers pass 1 with replace=true.
		String URL = Commons._URL_GATEWAY+"posts?type=post&filter[posts_per_page]="+limit+"&page="+pagenum+"&filter[order]=DESC&filter[category_name]="+slug;
		
		Log.d("@@@@@@@@@", "@@@@@@@@@@@@ URL: "+URL);
		
		final JsonArrayRequest postListsRequest = new JsonArrayRequest(Request.Method.GET, URL, null, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				
				NewsList.this.stopLoaders();
				
				if(response == null){
					
					PLKAlert.alertViewErrorWithMessage(getActivity(), "Lo sentimos ocurrió un error de conexión");
					return;
				}
				
				page = pagenum;
				
				if(replace)
					adapter.clear();
				
				try {
										
					// Only the first page's index 0 goes to the header; later pages add all their
					// posts to the list. An empty first page throws here, and the catch shows the
					// empty panel.
					int idx = 0;
					if(pagenum == 1)
						setHeader(response.getJSONObject(idx++));
					
					for (; idx<response.length(); idx++)  
			           adapter.add(response.getJSONObject(idx));
					
					adapter.notifyDataSetChanged();
					
					// A response of at least limit items is taken to mean more pages may exist.
					if(response.length() >= limit)
						paginator.setEnabled(true);
					else
						paginator.setEnabled(false);
					
					emptyPanel.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
					
				} catch (Exception e) {
					e.printStackTrace();
					emptyPanel.setVisibility(View.VISIBLE);
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
				NewsList.this.stopLoaders();
				emptyPanel.setVisibility(View.VISIBLE);
			}
		});
		
		// 30 s timeout per attempt, with Volley's default retry count and backoff.
		postListsRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		
		// The app's one queue: a refresh, retry or page starts no threads of its own.
		PLKApplication.context().startVolleyRequest(postListsRequest, URL);
	}
	
	public void setHeader(final JSONObject object){
		
		headerPost = object;
		TextView title = (TextView) header.findViewById(R.id.title_portada);
		TextView cat = (TextView) header.findViewById(R.id.cat_portada);
		
		NetworkImageView imgengv = (NetworkImageView) header.findViewById(R.id.portada_img);
		
		header.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
				Intent in = new Intent(getActivity(), NewsExtendedView.class);
				
				in.putExtra("json", object.toString());
				in.putExtra("audio", object.optString("format").equalsIgnoreCase("audio"));
				
				startActivity(in);
			}
			
		});
		
		try {
			// A post without the picture's size or a category still shows its title.
			JSONObject picture = object.getJSONObject("featured_image").getJSONObject("attachment_meta").getJSONObject("sizes").optJSONObject("audioPlayer");
			String cover_url = picture == null ? "" : picture.getString("url");
			
			JSONArray categories = object.getJSONObject("terms").optJSONArray("category");
			cat.setText(categories == null || categories.length() == 0 ? "" : categories.getJSONObject(0).getString("name"));
			// Decoded twice, so titles whose entities were encoded twice (e.g. &amp;#8220;) come
			// out as plain text.
			title.setText(Html.fromHtml(Html.fromHtml(object.getString("title")).toString()));
			imgengv.setImageUrl(cover_url, CustomVolleyRequestQueue.getInstance(getActivity()).getImageLoader());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAdapterCreateView(int position, View row, Object data) {}

	@Override
	public void onAdapterCreatedView(int position, View cell, Object data) {
		
		TextView cat = (TextView) cell.findViewById(R.id.cat);
		TextView title = (TextView) cell.findViewById(R.id.title);
		NetworkImageView imgengv = (NetworkImageView) cell.findViewById(R.id.news_image);
		
		JSONObject object = (JSONObject) data;
		
		ImageView audio_ic = (ImageView) cell.findViewById(R.id.audio_ic);
		ImageView text_ic = (ImageView) cell.findViewById(R.id.text_ic);
		
		// A recycled row keeps nothing of its last post, even when this one lacks a key.
		cat.setText("");
		title.setText("");
		imgengv.setImageUrl(null, CustomVolleyRequestQueue.getInstance(getActivity()).getImageLoader());
		
		try {
		
			// The flag is reset on every bind because rows are recycled, so a stale audio icon
			// never carries over.
			audio_ic.setVisibility(View.GONE);
			isAudio = false;
			
			if(object.getString("format").equalsIgnoreCase("audio")){
				
				audio_ic.setVisibility(View.VISIBLE);
				isAudio = true;
			}
			
			JSONObject picture = object.getJSONObject("featured_image").getJSONObject("attachment_meta").getJSONObject("sizes").optJSONObject("audioPlayer");
			String cover_url = picture == null ? "" : picture.getString("url");
			
			JSONArray categories = object.getJSONObject("terms").optJSONArray("category");
			cat.setText(categories == null || categories.length() == 0 ? "" : categories.getJSONObject(0).getString("name"));
			title.setText(Html.fromHtml(Html.fromHtml(object.getString("title")).toString()));
			imgengv.setImageUrl(cover_url, CustomVolleyRequestQueue.getInstance(getActivity()).getImageLoader());
			
		} catch (JSONException e) {}
	}
	
	@Override
	public void onListItemClick(ListView listView, View cell, int position, long id) {
		
		super.onListItemClick(listView, cell, position, id);
		
		// Subtract 1 because the header view occupies list position 0.
		JSONObject object = (JSONObject) adapter.getItem(position-1);
		isAudio = false;
		
		try {
			
			if(object.getString("format").equalsIgnoreCase("audio")){
				
				isAudio = true;
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		Intent in = new Intent(getActivity(), NewsExtendedView.class);
				
		in.putExtra("json", object.toString());
		in.putExtra("audio", isAudio);
		
		startActivity(in);
	}
}
