/*
 * Runs the library screen: it loads the book list on a worker thread, shows it in a
 * toolbar-plus-shelf layout, and reacts to taps, menus, sort and mode changes. Launch intents pass
 * through incoming and resumeReading, which either queue an import of a shared or opened file or
 * reopen the last book in the reader. Imports wait in a FIFO queue and start one at a time, only
 * once a startup decision has been made, a library snapshot is ready and a frame has been
 * committed. Version counters and boolean flags hold the shared state that makes late worker
 * results harmless and merges repeated refreshes into one load.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.formats.SafeFiles;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.Settings;
import me.seltedor.ibouquiniste.libraryui.BookCoverView;
import me.seltedor.ibouquiniste.libraryui.ClassicLibraryView;
import me.seltedor.ibouquiniste.libraryui.LibraryArtwork;
import me.seltedor.ibouquiniste.libraryui.LibraryRoot;
import me.seltedor.ibouquiniste.libraryui.LibraryToolbar;

/** Bibliothèque : étagères par défaut, recherche rapide, sections et tri. */
public final class MainActivity extends UiActivity {
    /**
     * Request codes that onActivityResult uses to tell a picked import apart from a created export
     * document.
     */
    private static final int IMPORT=10, EXPORT=11;
    private BookStore store; private List<BookStore.Book> books=List.of();
    private LibraryArtwork artwork;
    private ClassicLibraryView library;
    /**
     * exportId stays -1 until the book menu picks a book to export; unread is passed to store.list
     * as a filter and survives instance-state saves.
     */
    private String mode="shelves", sort="recent"; private long exportId=-1; private boolean unread;
    private LibraryToolbar toolbar; private Settings settings;
    private final Handler updates=new Handler(Looper.getMainLooper());
    /**
     * The pending flag is cleared before refreshing, so the next cloudChanged can schedule another
     * delayed refresh.
     */
    private final Runnable cloudRefresh=()->{ cloudRefreshPending=false; refresh(); };
    /**
     * refreshRunning and refreshQueued let only one library load run while later requests merge
     * into one queued load; resumeDecided, resumingReader and librarySnapshotReady feed both the
     * startup cover condition and canStartImport.
     */
    private boolean resumed, cloudRefreshPending, refreshRunning, refreshQueued, resetQueued, librarySnapshotReady, coldLaunch, resumeDecided, resumingReader;
    /**
     * Each refresh or resume check takes a new version, and a worker result whose captured version
     * no longer matches is ignored.
     */
    private int refreshVersion, resumeVersion;
    /**
     * openingSnapshot blocks a second open while one is being prepared; bumping openingRequest
     * makes that preparation's callback do nothing.
     */
    private boolean openingSnapshot; private int openingRequest;
    private FrameLayout launchRoot; private StartupCover startup;
    /**
     * Imports wait here in arrival order and are run one at a time, gated by importing.
     */
    private final ArrayDeque<Runnable> pendingImports=new ArrayDeque<>();
    private boolean importing, importFramePending;
    /**
     * Kept as a field so onDestroy can remove the same listener instance it added.
     */
    private final ViewTreeObserver.OnPreDrawListener importFrame=this::beforeImportFrame;

    @Override protected void onCreate(Bundle state){ super.onCreate(state);
        WindowManager.LayoutParams attributes=getWindow().getAttributes();
        attributes.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE;
        getWindow().setAttributes(attributes);
        // True only when the application is a ReaderApplication whose claimColdLaunch returns
        // true; the value decides whether the startup cover shows and is handed to the reader.
        coldLaunch=getApplication() instanceof ReaderApplication application&&application.claimColdLaunch();
        store=new BookStore(this); settings=new Settings(this);
        mode=settings.preferences.getString("libraryMode", "shelves");
        sort=settings.preferences.getString("sort", "recent");
        // Restoring exportId lets an export result that arrives after the activity is recreated
        // still find its book.
        if(state!=null){exportId=state.getLong("exportId",-1);unread=state.getBoolean("unread");}
        artwork=new LibraryArtwork(this);
        library=new ClassicLibraryView(this,artwork,this::open,this::bookMenu);
        toolbar=new LibraryToolbar(this,artwork,new LibraryToolbar.Actions(){
            // The mode is logged as 0 for shelves, 1 for list and 2 for anything else, then the
            // library reloads in the new mode.
            @Override public void mode(String next){DetailLog.action(DetailLog.Action.LIBRARY_MODE,next.equals("shelves")?0:next.equals("list")?1:2);mode=next;refresh();}
            @Override public void sort(){cycleSort();}
            @Override public void more(){menu();}
            @Override public void cloud(){DetailLog.action(DetailLog.Action.CLOUD_OPEN,0);startActivity(new Intent(MainActivity.this,CloudActivity.class));}
            // Searching reloads with immediate=true, so the result list is scrolled back to the
            // start.
            @Override public void search(String query){DetailLog.action(DetailLog.Action.SEARCH,query.length());refresh(true);}
        });
        LinearLayout layout=new LibraryRoot(this,artwork);
        layout.addView(toolbar,new LinearLayout.LayoutParams(-1,-2));
        layout.addView(library,new LinearLayout.LayoutParams(-1,0,1));
        launchRoot=new FrameLayout(this); launchRoot.addView(layout,new FrameLayout.LayoutParams(-1,-1)); mount(launchRoot);
        // The outer frame keeps a fixed one-pixel padding over a black background; the listener
        // below puts the system bar and cutout insets on the inner layout instead.
        launchRoot.setBackgroundColor(Color.BLACK); launchRoot.setPadding(1,1,1,1);
        launchRoot.setOnApplyWindowInsetsListener((view,insets)->{
            view.setPadding(1,1,1,1);
            if(Build.VERSION.SDK_INT>=30){
                Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
                layout.setPadding(bars.left,bars.top,bars.right,bars.bottom);
            } else {
                layout.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            }
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // The cover hides only when all four conditions hold, and it is shown at all only on a
        // cold launch whose intent is MAIN, VIEW or SEND.
        startup=StartupCover.attach(this,launchRoot,()->resumeDecided&&!resumingReader&&librarySnapshotReady&&library.isFullyRendered(),
                coldLaunch&&(Intent.ACTION_MAIN.equals(getIntent().getAction())||Intent.ACTION_VIEW.equals(getIntent().getAction())||Intent.ACTION_SEND.equals(getIntent().getAction())));
        // Runs before every draw so a queued import can start as soon as canStartImport becomes
        // true.
        launchRoot.getViewTreeObserver().addOnPreDrawListener(importFrame);
        if(state!=null){toolbar.query(state.getString("query",""));toolbar.searching(state.getBoolean("searching")); library.restore(state.getBundle("library"));}
        // The warning appears only when the backfill reports a positive count; with no pending
        // metadata the worker returns 0.
        workSilently(()->store.hasPendingMetadata()?store.backfillMetadata():0,count->{if(count>0)message(getString(R.string.metadata_warning));});
        // incoming runs first so that a VIEW intent clears resumingReader before any resume check;
        // resumeReading gets the original intent, because incoming replaces the stored one.
        Intent intent=getIntent(); incoming(intent); resumeReading(intent);
    }
    @Override public void cloudChanged(long id,boolean pending){
        // Ignored when paused, not yet built, for negative ids, or while a refresh is already
        // scheduled, so a burst of changes within 100 ms causes a single reload.
        if(!alive||!resumed||library==null||id<0||cloudRefreshPending)return;
        cloudRefreshPending=true; updates.postDelayed(cloudRefresh,100);
    }
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); incoming(intent); resumeReading(intent); }
    private void resumeReading(Intent intent){
        // A newer intent increments the version, so the check started for an older intent is
        // dropped when it returns.
        int version=++resumeVersion;
        if(AppVersionGate.blocked(this)){ resumeDecided=true; if(startup!=null)startup.invalidate(); return; }
        // Only a launcher MAIN intent may auto-resume; every other intent marks the decision as
        // made at once.
        if(!Intent.ACTION_MAIN.equals(intent.getAction())||!intent.hasCategory(Intent.CATEGORY_LAUNCHER)){resumeDecided=true;return;}
        long id=settings.preferences.getLong("resumeBook",-1); if(id<0){resumeDecided=true;return;}
        workSilently(()->{
            try {
                BookStore.Book item=store.get(id);
                // Zip books are never resumed, and an id unknown to the store counts as not
                // existing.
                return !item.format().equals("zip")&&store.original(item).isFile();
            } catch(IllegalArgumentException missing){ return false; }
        },exists->{
            if(isFinishing()||version!=resumeVersion)return;
            if(AppVersionGate.blocked(this)){resumeDecided=true;if(startup!=null)startup.invalidate();return;}
            // If the saved book changed while the check ran, this result is stale and the reader
            // is not opened.
            if(settings.preferences.getLong("resumeBook",-1)!=id){resumeDecided=true;if(startup!=null)startup.invalidate();return;}
            resumeDecided=true;
            if(exists){
                resumingReader=true;
                startActivity(new Intent(this,ReaderActivity.class).putExtra("book",id).putExtra("coldStart",coldLaunch).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                // The cover hands over to the reader with no transition, and coldLaunch is cleared
                // so later launches are not treated as cold.
                if(startup!=null)startup.handoff(); overridePendingTransition(0,0); coldLaunch=false;
            } else {
                // A saved book that is gone or unusable is forgotten, so later launches skip the
                // check.
                settings.preferences.edit().remove("resumeBook").apply();
            }
            if(startup!=null)startup.invalidate();
        });
    }
    private void incoming(Intent intent){
        if(AppVersionGate.blocked(this))return;
        Uri data=intent.getData();
        if(Intent.ACTION_SEND.equals(intent.getAction()))data=intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // After this, getIntent in this instance returns a plain intent with no data, so the same
        // file is not handled again.
        setIntent(new Intent(this,MainActivity.class));
        if(!BookIntents.isLocalFile(data))return;
        Uri uri=data;
        // VIEW imports the file and then opens it, while SEND only imports it and reports the
        // outcome.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){ resumingReader=false; String type=intent.getType(); enqueueImport(()->openExternal(uri,type)); }
        else if(Intent.ACTION_SEND.equals(intent.getAction()))importUris(List.of(uri));
    }
    /**
     * The refresh also marks the snapshot as not ready, so the import waits for a fresh render of
     * the library.
     */
    private void enqueueImport(Runnable request){pendingImports.add(request); refresh();}
    private boolean canStartImport(){
        // Every condition must hold: no import already running, startup decided, library loaded
        // and fully drawn, cover gone, and the window focused.
        StartupCover cover=startup; return alive&&resumed&&!isFinishing()&&!importing&&!pendingImports.isEmpty()
                &&resumeDecided&&librarySnapshotReady&&library.isFullyRendered()
                &&(cover==null||!cover.isShowing())&&hasWindowFocus();
    }
    /** Starts the next queued import only after a frame of the library has been committed. */
    private boolean beforeImportFrame(){
        // Always returns true, so drawing is never held back; the pending flag stops several
        // frames from scheduling several starts.
        if(importFramePending||!canStartImport())return true;
        importFramePending=true;
        Runnable start=()->launchRoot.post(()->{
            importFramePending=false;
            if(!canStartImport())return;
            // importing is set before the request runs and is cleared only in that import's result
            // callback.
            importing=true; pendingImports.remove().run();
        });
        // On API 29+ with hardware acceleration the start waits for the frame to be committed;
        // otherwise two animation callbacks serve as the wait.
        if(Build.VERSION.SDK_INT>=29&&launchRoot.isHardwareAccelerated())
            launchRoot.getViewTreeObserver().registerFrameCommitCallback(start);
        else launchRoot.postOnAnimation(()->launchRoot.postOnAnimation(start));
        launchRoot.invalidate(); return true;
    }
    private void openExternal(Uri uri,String type){
        // Failures are wrapped rather than thrown, so the result callback always runs and always
        // clears importing.
        work(()->{try{return new ExternalImport(importBook(uri,type),null);}catch(Exception fail){return new ExternalImport(null,fail);}},						result->{
            importing=false;
            // No book is opened on failure, so the list is reloaded before the error is shown.
            if(result.failure()!=null){refresh(); error(result.failure()); return;}
            BookStore.Imported imported=result.imported();
            // Any import errors are shown first; the book opens only after OK, and cancelling just
            // reloads.
            if(imported.errors().isEmpty())open(imported.book());
            else new AlertDialog.Builder(this).setMessage(String.join("\n",imported.errors()))
                    .setPositiveButton(android.R.string.ok,(ignored,button)->open(imported.book()))
                    .setOnCancelListener(dialog->refresh()).show();
        });
    }
    @Override protected void onResume(){
        // If the saved book was cleared while away, the activity stops waiting for the reader so
        // the cover can go away.
        super.onResume(); resumed=true; if(resumingReader&&settings!=null&&settings.preferences.getLong("resumeBook",-1)<0){resumingReader=false;if(startup!=null)startup.invalidate();}
        // Hides the system bars immersively: through the insets controller on API 30+, through
        // legacy visibility flags below that.
        if(Build.VERSION.SDK_INT>=30){
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insets=getWindow().getInsetsController();
            if(insets!=null){insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insets.hide(WindowInsets.Type.systemBars());}
        } else getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Every resume reloads the list, because loadLibrary does nothing while the activity is
        // paused.
        if(store!=null)refresh(); CloudSync.get(this).requestPositions();
    }
    /**
     * Pausing during an open bumps openingRequest so the pending callback is ignored, and drops
     * the prepared open state.
     */
    @Override protected void onPause(){ if(openingSnapshot){ openingSnapshot=false; openingRequest++; BookOpening.discard(); ReadingPreparation.cancel(); } resumed=false; updates.removeCallbacks(cloudRefresh); cloudRefreshPending=false; super.onPause(); }
    /**
     * Redrawing on focus lets the pre-draw listener try again, since canStartImport needs window
     * focus.
     */
    @Override public void onWindowFocusChanged(boolean focused){ super.onWindowFocusChanged(focused); if(focused&&launchRoot!=null)launchRoot.invalidate(); }
    @Override protected void onSaveInstanceState(Bundle state){state.putLong("exportId",exportId);state.putBoolean("unread",unread);state.putString("query",toolbar.query());state.putBoolean("searching",toolbar.isSearching());state.putBundle("library",library.save());super.onSaveInstanceState(state);}
    private void open(BookStore.Book book){
        // Taps while a book is being prepared are ignored.
        if(openingSnapshot)return;
        // The cover cell is found by its tag; if it is not on screen, a null source is passed.
        openingSnapshot=true; int request=++openingRequest; ReadingPreparation.start(this,book); View cell=library.findViewWithTag("book-cover-"+book.id());
        BookOpening.prepareAsync(this,cell instanceof BookCoverView source?source:null,book.id(),instant->{
            if(request!=openingRequest||!alive||isFinishing())return;
            openingSnapshot=false;
            try{
                startActivity(new Intent(this,ReaderActivity.class).putExtra("book",book.id()));
                // An instant open starts the reader with no animation; otherwise it cross-fades.
                if(instant){overridePendingTransition(0,0);return;}
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            } catch(RuntimeException launchFailure){ BookOpening.discard(); ReadingPreparation.cancel(); throw launchFailure; }
        });
    }

    private void refresh(){ refresh(false); }

    private void refresh(boolean immediate){
        if(library==null||toolbar==null||!alive)return;
        // resetQueued is OR-ed in, so a pending scroll reset survives any plain refreshes that
        // follow it.
        refreshVersion++; refreshQueued=true; resetQueued|=immediate;
        // With imports queued, the next load must finish before an import may start.
        if(!pendingImports.isEmpty())librarySnapshotReady=false;
        toolbar.state(mode,sort);
        String savedMode=settings.preferences.getString("libraryMode", "shelves");
        String savedSort=settings.preferences.getString("sort", "recent");
        // Mode and sort are written to preferences only when they differ from the saved values.
        if(!mode.equals(savedMode)||!sort.equals(savedSort))
            settings.preferences.edit().putString("libraryMode",mode).putString("sort",sort).apply();
        loadLibrary();
    }

    private void loadLibrary(){
        // Only one load runs at a time; a request made meanwhile stays queued and is picked up by
        // the call at the end of the callback.
        if(!resumed||refreshRunning||!refreshQueued)return;
        refreshRunning=true; refreshQueued=false;
        // The inputs are captured now, so later toolbar or sort changes do not mix into this load.
        int version=refreshVersion; boolean resetScroll=resetQueued; resetQueued=false;
        String query=toolbar.query();
        String selectedSort=sort;
        String selectedMode=mode;
        boolean selectedUnread=unread;
        Locale systemLocale=getResources().getConfiguration().getLocales().get(0);
        workSilently(()->{
            try { store.ensureWelcome(systemLocale); return new LibraryResult(store.list(query,selectedSort,selectedUnread),null); }
            catch(Exception failure){ return new LibraryResult(null,failure); }
        },result->{
            refreshRunning=false;
            // A stale result is dropped but its scroll reset is carried over. Example: a search
            // (reset) followed by a cloud refresh before the result arrives gives a version
            // mismatch, so the next load still resets.
            if(version==refreshVersion&&resumed){
                if(result.failure()!=null)error(result.failure());
                else { books=result.books();library.show(books,selectedMode,selectedUnread||!query.isBlank(),resetScroll);
                    // The first snapshot, or one that imports are waiting for, forces a redraw so
                    // the pre-draw listener can check whether an import may start.
                    boolean firstFrame=!librarySnapshotReady||!pendingImports.isEmpty(); librarySnapshotReady=true;
                    if(firstFrame)launchRoot.invalidate(); }
            } else resetQueued|=resetScroll;
            // Starts the queued load, if any.
            loadLibrary();
        });
    }

    public ClassicLibraryView libraryView(){return library;}
    @Override protected void error(Exception fail){ super.error(fail); }

    private void cycleSort(){
        // Logs added as 0, title as 1, author as 2 and anything else as 3; authors mode logs the
        // tap but keeps the sort.
        DetailLog.action(DetailLog.Action.SORT,sort.equals("added")?0:sort.equals("title")?1:sort.equals("author")?2:3);
        if(mode.equals("authors"))return;
        // Cycles recent → added → title → author → recent, and any unknown value goes to added.
        sort=switch(sort){ case "added" -> "title"; case "title" -> "author"; case "author" -> "recent"; default -> "added"; };
        refresh(true);
    }
    private String buildInformation(){
        try {
            PackageInfo installed=getPackageManager().getPackageInfo(getPackageName(),0);
            // API 28+ reads the long version code; older versions use the int field.
            long versionCode=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P
                    ?installed.getLongVersionCode()
                    :installed.versionCode;
            return getString(R.string.build_version,installed.versionName,versionCode);
        } catch(PackageManager.NameNotFoundException missing) {
            // Rethrown unchecked, so the menu action fails instead of showing an incomplete build
            // line.
            throw new IllegalStateException("Installed reader version is unavailable",missing);
        }
    }

    /**
     * Choice 0 shows build information, 1 opens the import picker, 2 opens diagnostics, 3 the
     * catalogs and 4 toggles the unread filter (labelled with the state it switches to).
     */
    private void menu(){String[]choices={getString(R.string.about),getString(R.string.import_books),getString(R.string.diagnostics),getString(R.string.catalogs),getString(unread?R.string.all_books:R.string.unread)};new AlertDialog.Builder(this).setItems(choices,(ignored,choice)->{if(choice==0)message(buildInformation());else if(choice==1)pickBooks();else if(choice==2)startActivity(new Intent(this,DiagnosticsActivity.class));else if(choice==3)startActivity(new Intent(this,CatalogActivity.class));else if(choice==4){unread=!unread;refresh(true);}}).show();}

    /**
     * The menu indices are rename, toggle read, export, upload and delete; exportId is stored
     * before the document picker opens, because the result only returns the target URI.
     */
    private void bookMenu(BookStore.Book book){String[]choices={getString(R.string.rename),getString(book.read()?R.string.mark_unread:R.string.mark_read),getString(R.string.export_original),getString(R.string.upload),getString(R.string.delete_local)};new AlertDialog.Builder(this).setTitle(book.title()).setItems(choices,(ignored,choice)->{if(choice==0)rename(book);else if(choice==1)workSilently(()->{store.read(book.id(),!book.read());return true;},result->refresh());else if(choice==2){exportId=book.id();startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,book.filename()),EXPORT);}else if(choice==3)startActivity(new Intent(this,CloudActivity.class).putExtra("upload",book.id()));else if(choice==4)deleteBook(book);}).show();}

    private void deleteBook(BookStore.Book book){
        CloudSync sync=CloudSync.get(this);
        // Sync being on changes only the dialog text; deletion runs the same deleteLocal call
        // either way.
        boolean synced=sync.enabled("sync");
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle(synced?R.string.synced_delete_title:R.string.delete_local)
                .setMessage(synced?R.string.synced_delete_warning:R.string.local_delete_warning)
                .setNegativeButton(R.string.cancel,null)
                .setPositiveButton(R.string.delete,(ignored,choice)->work(()->{
                    CloudSync.get(this).deleteLocal(book.id());
                    return true;
                },result->refresh()))
                .show();
        // The buttons exist only after show(), so their caps setting is changed afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    }

    /**
     * The field values are read only when Save is pressed, and the store update runs on a worker
     * before the list reloads.
     */
    private void rename(BookStore.Book book){var box=column();var title=input(R.string.title);var author=input(R.string.author);title.setText(book.title());author.setText(book.author());box.addView(title);box.addView(author);new AlertDialog.Builder(this).setTitle(R.string.rename).setView(box).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.save,(ignored,choice)->{String newTitle=title.getText().toString(),newAuthor=author.getText().toString();workSilently(()->{store.rename(book.id(),newTitle,newAuthor);return true;},result->refresh());}).show();}
    /**
     * Multi-select is allowed; onActivityResult reads either ClipData or a single data URI.
     */
    private void pickBooks(){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true),IMPORT);}

    private void importUris(List<Uri> uris){
        // An empty selection queues nothing and leaves resumingReader unchanged.
        if(uris.isEmpty())return;
        resumingReader=false; enqueueImport(()->importUrisNow(uris));
    }
    private void importUrisNow(List<Uri> uris){
        work(()->{
            List<String> done=new ArrayList<>();
            for(Uri uri:uris){
                // "book" labels the report line when the filename lookup itself fails.
                String name="book";
                try{
                    name=BookIntents.filename(getContentResolver(),uri,null);
                    BookStore.Imported imported=importBook(uri,null);
                    // Zip imports report an archive status with the item count; other files report
                    // duplicate or imported with the count in brackets.
                    String status=SafeFiles.extension(name).equals("zip")?getString(
                            imported.duplicate()?R.string.archive_existing:R.string.archive_processed,imported.count())
                            :(imported.duplicate()?getString(R.string.duplicate)
                            :getString(R.string.imported))+" ("+imported.count()+")";
                    done.add(name+" — "+status+(imported.errors().isEmpty()?"":"\n"+String.join("\n",imported.errors())));
                }catch(Exception fail){done.add(name+" — "+fail.getMessage());}
            }
            return String.join("\n",done);
        },text->{importing=false;refresh();message(text);});
    }
    private BookStore.Imported importBook(Uri uri,String type)throws IOException{
        String name=BookIntents.filename(getContentResolver(),uri,type);
        try(InputStream input=getContentResolver().openInputStream(uri)){
            // openInputStream may return null, so that case is turned into an IOException.
            if(input==null)throw new IOException("Cannot open book");
            return store.importBook(input,name);
        }
    }
    /**
     * Export opens the target in "wt" mode, which truncates existing content, and copies with a
     * fixed size cap; the id is captured, so a later menu choice cannot switch the book mid-copy.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result!=RESULT_OK||data==null)return;if(request==IMPORT){List<Uri>uris=new ArrayList<>();if(data.getClipData()!=null)for(int index=0;index<data.getClipData().getItemCount();index++)uris.add(data.getClipData().getItemAt(index).getUri());else if(data.getData()!=null)uris.add(data.getData());importUris(uris);}else if(request==EXPORT&&data.getData()!=null&&exportId>=0){Uri output=data.getData();long id=exportId;work(()->{BookStore.Book book=store.get(id);try(InputStream input=store.openForExport(book);OutputStream target=getContentResolver().openOutputStream(output,"wt")){SafeFiles.copy(input,Objects.requireNonNull(target),268435456L);}return true;},saved->toast(R.string.saved));}}

    /**
     * Clears queued imports and removes the pre-draw listener, cover and delayed refresh so none
     * of them runs after destruction.
     */
    @Override protected void onDestroy(){ pendingImports.clear(); if(launchRoot!=null&&launchRoot.getViewTreeObserver().isAlive())launchRoot.getViewTreeObserver().removeOnPreDrawListener(importFrame); if(startup!=null)startup.remove(); updates.removeCallbacks(cloudRefresh); super.onDestroy(); }
    /**
     * Closes the artwork cache and the book store; each is skipped if it was never created.
     */
    @Override protected void releaseResources(){ if(artwork!=null)artwork.close(); if(store!=null)store.close(); }
    /**
     * Exactly one field is set: the import result on success, the exception on failure.
     */
    private record ExternalImport(BookStore.Imported imported,Exception failure){}
    /**
     * Either books or failure is set, never both; loadLibrary checks failure first.
     */
    private record LibraryResult(List<BookStore.Book> books,Exception failure){}
}
