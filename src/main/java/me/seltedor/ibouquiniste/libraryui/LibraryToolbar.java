/*
 * Builds the library header: a title image, a sort label, a search toggle, a settings button,
 * three view-mode buttons, a cloud button and a hidden search field that takes the title's place.
 * onMeasure computes every child's position as FrameLayout margins: one 52dp row on wide screens,
 * two 44dp rows otherwise. Taps and typed text leave only through Actions. state() pushes the
 * current mode and sort back in, and searching() swaps the field and title.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.seltedor.ibouquiniste.R;
import me.seltedor.ibouquiniste.UiMotion;

public final class LibraryToolbar extends FrameLayout {
    /**
     * mode receives "shelves", "authors" or "list"; search fires on every text change, including
     * the clear done when search closes.
     */
    public interface Actions {
        void mode(String mode); void search(String query); void cloud();
        void sort(); void more();
    }

    private final LibraryArtwork artwork;
    private final Actions actions;
    private final ImageView title;
    private final TextView sort;
    /**
     * Order matters: state() marks the first three by index against shelves, authors and list; the
     * fourth, cloud, is never marked selected.
     */
    private final List<ImageButton> modes = new ArrayList<>();
    private final ImageButton searchButton;
    private final ImageButton more;
    private final EditText search;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect woodSource = new Rect();
    private final Rect woodDestination = new Rect();
    public LibraryToolbar(Context context, LibraryArtwork artwork, Actions actions) {
        super(context);this.artwork = artwork;this.actions = actions;
        setWillNotDraw(false);
        title = new ImageView(context);
        title.setImageBitmap(artwork.bitmap(
                artwork.russian() ? "libraryTitleRu.png" : "libraryTitleEn.png"));
        title.setScaleType(ImageView.ScaleType.FIT_CENTER);
        title.setAdjustViewBounds(true);
        title.setPadding(dp(12), dp(3), dp(12), dp(3));
        title.setContentDescription(context.getString(R.string.library));
        addView(title);
        sort = new TextView(context);
        sort.setTag("library-sort");
        sort.setGravity(Gravity.CENTER_VERTICAL);sort.setTextSize(18);
        sort.setIncludeFontPadding(false);
        // Autosize shrinks the label from 18 to 14 sp in 1 sp steps before the end ellipsis
        // applies.
        sort.setAutoSizeTextTypeUniformWithConfiguration(14, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        sort.setTextColor(0xff3d270f);sort.setSingleLine(true);
        sort.setEllipsize(TextUtils.TruncateAt.END);
        sort.setBackground(artwork.drawable(
                artwork.russian() ? "sortiPhoneBackRu.png" : "sortiPhoneBackEn.png"));
        sort.setOnClickListener(v -> actions.sort());addView(sort);
        searchButton = icon("searchoff.png", "searchon.png", R.string.search,
                () -> searching(!searching));
        more = icon("librarySettings.png", "librarySettingsActive.png",
                R.string.more, actions::more);
        modes.add(icon("libraryUsual.png", "libraryUsualActive.png", R.string.shelves,
                () -> actions.mode("shelves")));
        modes.add(icon("libraryAuthors.png", "libraryAuthorsActive.png", R.string.authors,
                () -> actions.mode("authors")));
        modes.add(icon("libraryPlain.png", "libraryPlainActive.png", R.string.list,
                () -> actions.mode("list")));
        modes.add(icon("cloudStorage_icon.png", "cloudStorage_icon_active.png", R.string.cloud, actions::cloud));
        search = new EditText(context);
        search.setTag("library-search");
        search.setHint(R.string.search);search.setSingleLine(true);search.setTextSize(16);
        search.setTextColor(0xff302113);search.setHintTextColor(0xff795b34);
        search.setBackground(artwork.stretchable("searchfield.png"));
        search.setPadding(dp(12), 0, dp(10), 0);
        search.setVisibility(View.GONE);addView(search);
        search.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){actions.search(s.toString());}
            public void afterTextChanged(Editable s){}});
    }
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    /**
     * The tag comes from the string resource entry name, e.g. R.string.search gives
     * "library-action-search".
     */
    private ImageButton icon(String off,String on,int name,Runnable action){
        ImageButton button=new ImageButton(getContext());
        button.setImageDrawable(artwork.states(off,on));button.setBackgroundColor(0);
        // Transparent background so the toolbar wood shows through.
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);button.setPadding(dp(3),dp(8),dp(3),dp(8));
        button.setContentDescription(getContext().getString(name));
        button.setTooltipText(getContext().getString(name));
        button.setTag("library-action-" + getResources()
                .getResourceEntryName(name));
        button.setOnClickListener(v->action.run());addView(button);return button;
    }
    public String query(){return search.getText().toString();}
    public boolean isSearching(){return searching;}
    public void query(String value){search.setText(value);}
    /**
     * Backs isSearching and the search button toggle; only searching() writes it.
     */
    private boolean searching;
    // Last applied mode, sort and locale, used to skip redundant updates.
    private String displayedState;
    /**
     * Closing clears the text, which fires the watcher and calls actions.search(""), then drops
     * focus and the soft keyboard. The title is only made invisible, while the field is removed
     * from layout.
     */
    public void searching(boolean active){
        // Animate the swap between the title and the search field.
        ViewParent parent = getParent();
        if (parent instanceof android.view.ViewGroup)
            UiMotion.bounds((android.view.ViewGroup) parent);
        searching = active;
        UiMotion.visibility(search, active, View.GONE);
        UiMotion.visibility(title, !active, View.INVISIBLE);
        searchButton.setSelected(active);
        if(active)search.requestFocus();
        else{
            search.setText("");search.clearFocus();
            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(),0);
        }
    }
    public void state(String mode,String sort){
        // Including the locale tags makes a language change re-apply the label text even when mode
        // and sort are unchanged.
        String state = mode + ':' + sort + ':' + getResources()
                .getConfiguration().getLocales().toLanguageTags();
        if (state.equals(displayedState)) return;
        displayedState = state;
        String[] names={"shelves","authors","list"};
        for(int i=0;i<3;i++)modes.get(i).setSelected(names[i].equals(mode));
        int name;
        if (mode.equals("authors")) {
            // The authors view is always ordered by author; sorting is disabled there.
            name = R.string.author;
        } else {
            name = switch (sort) {
                case "title" -> R.string.title;
                case "author" -> R.string.author;
                case "recent" -> R.string.sort_recent;
                // Any other sort value shows the date label.
                default -> R.string.sort_date;
            };
        }
        this.sort.setEnabled(!mode.equals("authors"));
        this.sort.setText(name);
        this.sort.setContentDescription(getContext().getString(R.string.sort)
                + ": " + getContext().getString(name));
    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // At 700dp or wider the toolbar is one 52dp row: 1600 px at density 2 is 800dp, giving 104
        // px. Otherwise it is two 44dp rows: 1080 px at density 3 is 360dp, giving 264 px. The
        // height is forced EXACTLY whatever the parent offers.
        int dip = width / getResources().getDisplayMetrics().density >= 700
                ? dp(52) : dp(44) * 2;
        // Children are positioned before super.onMeasure so the FrameLayout measures them with
        // their new sizes.
        position(width, dip);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dip, MeasureSpec.EXACTLY));
    }
    /**
     * Unchanged params are skipped because setLayoutParams requests another layout and this runs
     * on every measure pass; sizes are floored at 1 pixel.
     */
    private void place(View view, int x, int y, int width, int height) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params != null && params.width == Math.max(1, width)
                && params.height == Math.max(1, height)
                && params.leftMargin == x && params.topMargin == y) return;
        if (params == null) params = new LayoutParams(width, height);
        params.width = Math.max(1, width);
        params.height = Math.max(1, height);
        params.leftMargin = x;params.topMargin = y;
        view.setLayoutParams(params);
    }

    /**
     * Positions the toolbar children. A 52dp toolbar holds everything in one
     * row; otherwise the search, title and more actions take the first row and
     * the sort control and mode buttons the second.
     */
    private void position(int width, int toolbarHeight) {
        // The row layout is inferred from the height onMeasure chose, so callers must pass that
        // same value.
        boolean landscape = toolbarHeight == dp(52);
        int padding = dp(6);
        int action = landscape ? dp(52) : dp(44);
        // Portrait at 1080 px and density 3: padding 18, sort = max(300, 1080 - 36 - 528) = 516,
        // under the 600 cap. Each of four segments then gets (1080 - 36 - 516) / 4 = 132, with
        // modes starting at 534.
        int sort = landscape
                ? dp(210) : Math.max(dp(100), width - padding * 2 - dp(44) * 4);
        if (!landscape) {
            sort = Math.min(dp(200), sort);
        }
        int segment = landscape ? action : (width - padding * 2 - sort) / 4;
        int actionY = landscape ? 0 : dp(44);
        // The single row reserves five action-wide slots at the right end, four modes and then the
        // more button at width - padding - action.
        int modesStart = landscape ? width - padding - action * 5
                : padding + sort;
        place(this.sort, padding, actionY + dp(9), sort, dp(26));
        // The label starts 41% of the way across its background, e.g. 211 of 516 pixels.
        this.sort.setPadding((int) (sort * 0.41f), 0, dp(7), 0);
        for (int item = 0; item < modes.size(); item++)
            place(modes.get(item), modesStart + item * segment, actionY,
                    segment, dp(44));
        // The search button sits just after the sort label in the single row, or at the left of
        // the first row otherwise.
        place(searchButton, landscape ? padding * 2 + sort : padding, 0,
                action, dp(44));
        place(more, width - padding - action, 0, action, dp(44));
        int titleStart = landscape ? padding * 2 + sort + action
                : padding + action;
        int titleEnd = landscape ? modesStart - padding : width - padding - action;
        // The title spans the gap between the search button and the modes or more button, never
        // narrower than 50dp. The search field fills the same span inset 4dp on each side, so it
        // replaces the title in place.
        int titleWidth = Math.max(dp(50), titleEnd - titleStart);
        place(title, titleStart, dp(4), titleWidth, dp(36));
        place(search, titleStart + dp(4), dp(6), Math.max(1, titleWidth - dp(8)), dp(32));
    }

}
