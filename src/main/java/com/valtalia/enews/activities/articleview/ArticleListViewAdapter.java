/*
 * Adapter behind the article list: groups come from the issue's article groups and children from
 * each group's articles, with a new row view inflated on every bind. Group headers get a
 * white-backed gradient in the group colour and, in smart mode, an expanded or collapsed icon.
 * Child rows show the header, an optional description and, in smart mode, a thumbnail decoded from
 * the issue's files. The selected article id is set by the fragment before it calls
 * notifyDataSetChanged, and it decides which row gets the selected background and group-coloured
 * text. Colour strings are parsed leniently, with short hex padded and bad values falling back to
 * black.
 */
package com.valtalia.enews.activities.articleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtalia.enews.R;
import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.ArticleGroup;
import com.valtalia.enews.model.Issue;

import java.io.File;

public class ArticleListViewAdapter extends BaseExpandableListAdapter {

    private final Issue issue;
	private final Context context;
    /**
     * When true, group headers show expand icons and rows may show thumbnails.
     */
    private boolean smart;
	/**
	 * Null until the fragment selects an article, so no row is highlighted before then.
	 */
	private String selectedArticleId;

	public ArticleListViewAdapter(boolean smart, Issue issue, Context context) {
		this.smart = smart;
		this.issue = issue;
	    this.context = context;
	}

	@Override
	public int getGroupCount() {
		return issue.getArticleGroups().size();
	}

	@Override
	public int getChildrenCount(int groupIndex) {
		ArticleGroup group = issue.getArticleGroups().get(groupIndex);
		return group.getArticles().size();
	}

	@Override
	public Object getGroup(int groupIndex) {
		return issue.getArticleGroups().get(groupIndex);
	}

	@Override
	public Object getChild(int groupIndex, int childIndex) {
		ArticleGroup group = issue.getArticleGroups().get(groupIndex);
	    return group.getArticles().get(childIndex);
	}

	@Override
	public boolean isChildSelectable(int groupIndex, int childIndex) {
		return true;
	}

	@Override
	public long getGroupId(int groupIndex) {
		return groupIndex;
	}

	@Override
	public long getChildId(int groupIndex, int childIndex) {
		// Ids stay unique because no group has more children than the issue has articles: with 10
		// articles, group 2 child 3 gets 2 * 10 + 3 = 23, and group 3 starts at 30. hasStableIds
		// relies on this.
		return groupIndex * issue.getArticles().size() + childIndex;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupIndex, boolean isExpanded, View convertView, ViewGroup parent) {
		ArticleGroup group = issue.getArticleGroups().get(groupIndex);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused; each call inflates a fresh header row.
		View articleIndexGroupRow = inflater.inflate(R.layout.articleindexgrouprow, null);
		articleIndexGroupRow.setBackground(getGradientFromColor(group.getColor()));
		TextView textView = (TextView) articleIndexGroupRow.findViewById(R.id.textView);
		textView.setText(group.getName().toUpperCase());

		if(smart) {
			if (isExpanded)
			{
				ImageView imageExpand= (ImageView) articleIndexGroupRow.findViewById(R.id.imageExpand);
				imageExpand.setImageResource(R.drawable.ic_tab_article_index_expanded);
			}
			else
			{
				ImageView imageExpand= (ImageView) articleIndexGroupRow.findViewById(R.id.imageExpand);
				imageExpand.setImageResource(R.drawable.ic_tab_article_index_expandable );
			}
		}
		return articleIndexGroupRow;
	}

	private Drawable getGradientFromColor(String baseColorString) {
	    // Null, empty or unparseable colours give black, so the gradient always has a base colour.
	    int baseColorInt = toColorInt(baseColorString);
		int baseColorWithTransparency = 0xB2000000 + baseColorInt;
		int colors[] = {
	        baseColorWithTransparency,
	        baseColorInt,
	    };
	    final GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gradientDrawable.setDither(true);
	    // The white layer sits under the gradient, so translucent parts of the gradient show over
	    // white.
	    Drawable backDrop = new ColorDrawable(Color.WHITE);
	    Drawable[] layers = new Drawable[2];
	    layers[0] = backDrop;
	    layers[1] = gradientDrawable;
	    return new LayerDrawable(layers);
	}

	@Override
	public View getChildView(int groupIndex, int childIndex, boolean isLastChild, View convertView, ViewGroup viewGroup) {
	    ArticleGroup group = issue.getArticleGroups().get(groupIndex);
		final Article article = group.getArticles().get(childIndex);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View articleIndexRow = inflater.inflate(R.layout.articleindexrow, null);

	    TextView textView = (TextView) articleIndexRow.findViewById(R.id.header);
        textView.setText(article.getHeader());

        // Inflate the description
	    if (article.getDescription() != null && !article.getDescription().isEmpty() ){
			// The stub is only inflated when there is text, so R.id.description exists only in
			// these rows; setTextColor checks it for null because of this.
			ViewStub stub = (ViewStub) articleIndexRow.findViewById(R.id.descriptionStub);
			View description = stub.inflate();
			textView = (TextView) description.findViewById(R.id.description);
			textView.setText(article.getDescription());
		}

	    //inflate the image
	    if(smart && article.getImageFile() != null)
	    {
			// The thumbnail is read from the issue's local files and decoded again on every bind
			// of this row.
			ViewStub stubImage = (ViewStub) articleIndexRow.findViewById(R.id.imageStub);
			View image = stubImage.inflate();
			ImageView imageView = (ImageView) image.findViewById(R.id.image);

			articleIndexRow.invalidate();
			File thumbFile = issue.getFile(article.getImageFile());
			Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			imageView.setImageBitmap(bitmap);
		}

        // Colouring runs after the optional views are inflated, so the description text, if
        // present, is tinted too.
        colorizeView(article, articleIndexRow);

        return articleIndexRow;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}

	private void colorizeView(Article article, View articleIndexRow) {
        // Set the color of the text
        setTextColor(articleIndexRow, article.getGroup().getColor(), isSelectedArticle(article));

		// Pick the color - if selected, set different color
		if (isSelectedArticle(article)) {
			articleIndexRow.setBackgroundColor(context.getResources().getColor(R.color.articlerow_selected));
		}
        else {
        	articleIndexRow.setBackgroundColor(context.getResources().getColor(R.color.articlerow_base));
        }
	}

	private boolean isSelectedArticle(Article article) {
		// Comparing from the article side means a null selected id simply matches nothing.
		return article.getId().equals(selectedArticleId);
	}

	private void setTextColor(View articleIndexRow, String color, boolean selectedArticle) {
		if(selectedArticle)
		{
			int colorAsInt = toColorInt(color);
			// A parsed value of 0 leaves the default text colours in place.
			if (colorAsInt != 0) {
				// Set the color
				TextView descriptionTextView = (TextView) articleIndexRow.findViewById(R.id.description);
				if (descriptionTextView != null) {
					descriptionTextView.setTextColor(colorAsInt);
				}
				TextView headTextView = (TextView) articleIndexRow.findViewById(R.id.header);
				headTextView.setTextColor(colorAsInt);
			}
		}
	}

	private int toColorInt(String color) {
        int result = Color.BLACK;
        if (color != null && !color.isEmpty()) {
	        try {
	        	// Short hex strings are padded before parsing, since Color.parseColor rejects them
	        	// with IllegalArgumentException.
	        	result = Color.parseColor(padShortColor(color));
	        }
	        catch (IllegalArgumentException exception) {
	        	// Unparseable colors fall back to black
	        }
        }

        return result;
	}

	/**
	 * Android turns out to be picky on color notation. #a2f4f8 works but not #2f4f8. We are sloppier than Android.
	 */
	private String padShortColor(String color) {
		// Zeros go in right after the first character until the string is 7 long: "#2f4f8" becomes
		// "#02f4f8", and "#abc" becomes "#000abc". Strings of 7 or more characters pass through
		// unchanged.
		if (color.length() < 7) {
			StringBuffer sb = new StringBuffer(color);
			while (sb.length() < 7) {
				sb.insert(1, "0");
			}
			color = sb.toString();
		}

		return color;
	}

	protected void setSelectedArticleId(String articleId) {
		// Only stores the id; the caller must call notifyDataSetChanged for rows to repaint.
		selectedArticleId = articleId;
	}
}
