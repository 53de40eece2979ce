/*
 * Finds the Android view that an element spec describes on the current screen and can scroll it
 * into view. findElement uses ElementSearch for search type 1 or findElementV2 for type 2. V2 goes
 * through findElementInContainer, which first resolves any parent locator and narrows to one item
 * of an AdapterView or RecyclerView. It then hands that subtree to findElementView, which tries
 * accessibility id, then view id, then class name with a position tie-break. The visibility checks
 * can post scroll requests to the main looper through a Handler, so a scroll happens after the
 * check returns and only a later search sees its effect; most methods log exceptions and return
 * null, false or an empty list instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import abbi.io.abbisdk.ElementFilter.FilterResult;
import abbi.io.abbisdk.Logger.Category;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and no state; each call reads the live view tree and the current
 * activity from ActivityTracker.
 */
public class ViewFinder {

    /**
     * Returns -1 when idName is null or the lookup throws. Otherwise it returns the system
     * lookup's result when the app lookup gives 0, and Resources.getIdentifier gives 0 for a name
     * it cannot find, so a name missing from both yields 0, not -1.
     */
    public static int getResourceId(Context context, String idName) {
        int id = -1;

        try {
            if (idName != null) {
                id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
                if (id == 0) {
                    // Falls back to the system ("android") resources when the app's own resources
                    // have no id of that name.
                    id = Resources.getSystem().getIdentifier(idName, "id", "android");
                }
            }
        } catch (Exception ignored) {
        }
        return id;
    }

    /**
     * Searches the current activity's root view for the element described by the spec.
     *
     * @param spec ElementSpec object describing the desired element
     * @param shown whether the element may be scrolled into view while searching
     * @return the found element wrapper, or null if no ready activity is available
     */
    public static FoundElement findElementV2(ElementSpec spec, boolean shown) {
        try {
            Activity activity = ActivityTracker.getInstance().getCurrentActivity();
            if (activity != null && DisplayUtils.isActivityReady(activity)) {
                Logger.debug(Category.FIND_ELEMENT, "FE: using V2 with desc: " + spec.getLocator());
                // The search root comes from DisplayUtils.getRootView() rather than from the
                // activity object checked above, and is held only weakly during the search.
                WeakReference<View> rootView = new WeakReference<>(DisplayUtils.getRootView());
                View view = findElementInContainer(spec, shown, rootView);
                // A wrapper is returned even when no view matched, so a non-null result here can
                // still carry a null view.
                return new FoundElement(view, spec);
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.warn(Category.FIND_ELEMENT, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the weak reference is empty, the activity is finishing, or anything
     * throws; a search type other than 1 or 2 also ends with null. The scroll flag goes to V2 as
     * its shown argument and to the shown check below, so one flag controls scrolling in both the
     * search and the check.
     */
    public static FoundElement findElement(WeakReference<Activity> activity, ElementSpec spec, boolean scroll, boolean isShownCheck) {
        FoundElement foundElement = null;
        try {
            if (activity != null && activity.get() != null && !activity.get().isFinishing()) {
                if (spec.getLocator() != null) {
                    // Type 1 builds a fresh ElementSearch over the passed activity, while type 2
                    // ignores it and reads the current activity from ActivityTracker inside
                    // findElementV2.
                    if (spec.getLocator().getSearchType() == 1) {
                        ElementSearch elementSearch = new ElementSearch(activity.get(), spec, scroll);
                        View view = elementSearch.find();
                        foundElement = new FoundElement(view, spec);
                    } else if (spec.getLocator().getSearchType() == 2) {
                        foundElement = findElementV2(spec, scroll);
                    }
                }

                // The activity is checked again because the search in between may have left the
                // reference cleared or the activity finishing. The shown check uses the overlay
                // test and the spec's offset, and with scroll set it may request a scroll while
                // still reporting the state before scrolling.
                if (activity.get() != null && (!activity.get().isFinishing() && isShownCheck && foundElement != null && foundElement.getView() != null)) {
                    boolean isShown = ViewFinder.isViewShown(foundElement.getView(), scroll, true, spec.getOffset());
                    foundElement.setShown(isShown);
                }
                return foundElement;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Gives the view's origin inside viewGroup, already shifted so that scrolling to it centers
     * the view; see computeViewOffset.
     */
    public static Point getViewOffset(final ViewGroup viewGroup, final View view) {
        return computeViewOffset(viewGroup, view);
    }

    /**
     * Find UI element according to ElementLocator
     *
     * @param elementSpec the spec describing the element
     * @param viewTree the view tree to search in
     * @param isRecyclerParent whether the search runs inside a known parent container
     * @return Element or null if element cannot be found
     */
    public static View findElementView(ElementSpec elementSpec, WeakReference<View> viewTree, boolean isRecyclerParent) {

        try {

            // A cleared root or a spec without a locator ends the search before any filter work.
            if (viewTree.get() == null || elementSpec.getLocator() == null) {
                return null;
            }

            ElementLocator elementLocator = elementSpec.getLocator();
            ElementFilter filter = elementSpec.getFilter();
            String contentDescription = elementLocator.getDescription();
            boolean accessibilityIdOnly = false;
            boolean skipIdSearch = false;
            boolean skipDescription = false;
            boolean ignoreClass = false;
            String contentPattern = null;

            // If resolving the filter throws, every flag stays false and no pattern is set, so the
            // search uses plain id, description and class matching.
            FilterResult filterResult = null;
            try {
                ScreenState screenState = ActivityTracker.getInstance().getCurrentScreen();
                FilterOptions presetOptions = null;
                if (screenState != null && screenState.getScreenInfo() != null) {
                    presetOptions = screenState.getScreenInfo().getFilterOptions();
                }
                // resolve the screen's preset options together with the spec's filter options
                filterResult = FilterResult.resolve(presetOptions, filter != null ? filter.getOptions() : null);
            } catch (Exception ex) {
                Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
            }
            if (filterResult != null) {
                skipIdSearch = filterResult.isSkipIdSearch();
                accessibilityIdOnly = filterResult.isAccessibilityIdOnly();
                skipDescription = filterResult.isSkipDescription();
                ignoreClass = filterResult.isIgnoreClass();
                if (!TextUtils.isEmpty(filterResult.getContentPattern())) {
                    contentPattern = filterResult.getContentPattern();
                }
            }

            // Accessibility-id mode is exclusive: the result comes only from the
            // content-description search, and a miss returns null without trying id or class.
            if (accessibilityIdOnly) {
                Logger.debug(Category.FIND_ELEMENT, "FE: Trying to find by accessibility id..");
                if (!TextUtils.isEmpty(elementLocator.getAccessibilityId())) {
                    if (viewTree.get() != null) {
                        View accessibilityView = findViewByContentDescription(viewTree, elementLocator.getAccessibilityId());
                        if (accessibilityView != null) {
                            Logger.debug(Category.FIND_ELEMENT, "FE: Found by accessibility id!");
                            return accessibilityView;
                        }
                    } else {
                        return null;
                    }
                }
                Logger.debug(Category.FIND_ELEMENT, "FE: Failed to find by accessibility id");
                return null;
            }

            View searchView = null;
            // search by view id unless the filter skips it
            if (!skipIdSearch) {
                Logger.debug(Category.FIND_ELEMENT, "FE: Trying to find by id..");
                // A stored id of -1 skips the id lookup, leaving searchView null so the search
                // falls through to the class search.
                if (elementLocator.getViewId() != -1) {
                    if (viewTree.get() == null) {
                        return null;
                    }
                    searchView = viewTree.get().findViewById(elementLocator.getViewId());
                    // When the stored numeric id finds nothing, the id name is resolved again
                    // through getResourceId against the current activity; the second lookup runs
                    // only when that gives a different id, since the stored one already failed.
                    if (searchView == null && elementLocator.getViewIdName() != null) {
                        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                        if (activity != null) {
                            int idFromName = getResourceId(activity, elementLocator.getViewIdName());
                            if (idFromName != -1 && idFromName != elementLocator.getViewId()) {
                                searchView = viewTree.get().findViewById(idFromName);
                                Logger.debug(Category.FIND_ELEMENT, "FE: Trying to find by idName..");
                            }
                        }
                    }
                }

                // The first id hit is not accepted as is inside a parent container or when it is
                // not visible, because other views may share the same id.
                if (searchView != null && (isRecyclerParent || !isViewVisible(searchView))) {
                    boolean matches;
                    // Candidates are collected by the locator's stored id even when the hit came
                    // from the name-derived id. Each must pass the description or pattern test and
                    // the class test; exactly one survivor is returned, while several or none
                    // clear searchView so the class search decides. Three views sharing the id
                    // with two matching the description give no id result. With one or zero
                    // candidates the first hit is kept.
                    List<WeakReference<View>> idViews = findViewsById(viewTree, elementLocator.getViewId());
                    if (idViews.size() > 1) {
                        List<WeakReference<View>> matchingViews = new ArrayList<>();
                        for (WeakReference<View> view : idViews) {
                            matches = true;
                            if (!skipDescription) {
                                String viewDescription = DisplayUtils.getContentDescription(view);
                                // A content pattern replaces the description comparison: the
                                // view's text must match the whole regex. A null locator
                                // description with no pattern lets every candidate pass this test.
                                if (contentPattern != null) {
                                    String viewTitle = DisplayUtils.getViewText(view);
                                    matches = matchesRegex(contentPattern, viewTitle);
                                } else if (contentDescription != null && !contentDescription.equals(viewDescription)) {
                                    matches = false;
                                }
                            }
                            if (matches && !ignoreClass) {
                                // The class is read from each candidate.
                                String className = DisplayUtils.getClassSimpleName(view.get().getClass());
                                if (className != null && !className.equalsIgnoreCase(elementLocator.getClassName())) {
                                    matches = false;
                                }
                            }
                            if (matches) {
                                matchingViews.add(view);
                            }
                        }
                        if (matchingViews.size() == 1) {
                            return matchingViews.get(0).get();
                        } else {
                            searchView = null;
                        }
                    }
                }
                //Also verify hierarchy when element was found by id
                if (searchView != null && elementLocator.getPath() != null && elementLocator.getPath().getNodes() != null && elementLocator.getPath().getNodes().size() > 1) {
                    try {
                        List<PathNode> nodes = elementLocator.getPath().getNodes();
                        List<Integer> indexes = elementLocator.getPath().getIndexes();
                        int startIndex = nodes.size() - 2;
                        for (int i = startIndex; i >= 0; i--) {
                            PathNode n = nodes.get(i);
                            if (n.getViewId() != -1) {
                                if (viewTree.get() == null) {
                                    return null;
                                }
                                View start = viewTree.get().findViewById(n.getViewId());
                                for (int j = i + 1; j < indexes.size(); j++) {
                                    // A view that is not a ViewGroup stops further descent, and
                                    // start stays at that view for the id comparison.
                                    if (start instanceof ViewGroup) {
                                        start = ((ViewGroup) start).getChildAt(indexes.get(j));
                                    }
                                }
                                if (start != null && start.getId() == searchView.getId()) {
                                    searchView = start;
                                }
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
                    }

                }

                // The description is not rechecked here; only the class (unless ignored) and the
                // pattern decide, and a failure falls through to the class search rather than
                // returning null.
                if (searchView != null) {
                    String viewClassName = DisplayUtils.getClassSimpleName(searchView.getClass());
                    //Ensure class type and text pattern
                    if ((ignoreClass || (viewClassName != null && viewClassName.equalsIgnoreCase(elementLocator.getClassName()))) &&
                        (contentPattern == null || matchesRegex(contentPattern, DisplayUtils.getViewText(new WeakReference<View>(searchView))))) {
                        Logger.debug(Category.FIND_ELEMENT, "FE: Found by id!");
                        return searchView;
                    }
                }
            }

            Logger.debug(Category.FIND_ELEMENT, "FE: Trying to find by type..");
            if (viewTree.get() == null) {
                return null;
            }
            // Passing null as the class name makes matchesClassName accept every view, so
            // ignoreClass collects the whole subtree, root included.
            List<WeakReference<View>> classViews = findViewsByClassName(viewTree, ignoreClass ? null : elementLocator.getClassName());

            List<WeakReference<View>> matchingViews = new ArrayList<>();
            // With neither a pattern nor a locator description nothing is added here, so the
            // result is null unless skipDescription is set.
            if (!skipDescription) {
                for (WeakReference<View> view : classViews) {
                    String viewDescription = DisplayUtils.getContentDescription(view);
                    if (contentPattern != null) {
                        String viewTitle = DisplayUtils.getViewText(view);
                        if (matchesRegex(contentPattern, viewTitle)) {
                            matchingViews.add(view);
                        }
                    } else if (contentDescription != null && contentDescription.equals(viewDescription)) {
                        matchingViews.add(view);
                    }
                }
            } else {
                matchingViews.addAll(classViews);
            }

            // inside a known parent only a single match is accepted
            if (isRecyclerParent && matchingViews.size() != 1) {
                return null;
            }

            if (matchingViews.size() == 1) {
                Logger.debug(Category.FIND_ELEMENT, "FE: Found by type, one element: " + matchingViews.get(0).get());
                return matchingViews.get(0).get();
            } else if (matchingViews.size() > 1 && elementLocator.getPath() != null) {
                Logger.debug(Category.FIND_ELEMENT, "FE: Found by type number of elements: " + matchingViews);
                View elementView = null;
                String key = elementLocator.getPath().getSortKey();
                int lastSortValue = -1;
                for (WeakReference<View> elRef : matchingViews) {

                    if (elRef.get() == null) {
                        continue;
                    }

                    ViewMetrics metrics = ViewMetricsFactory.create(elRef.get());
                    metrics.setIgnoreClass(ignoreClass);

                    // first filter by top offset
                    int topOffset = Math.abs(metrics.getTop() -  elementLocator.getPath().getTargetTop());
                    if (topOffset <= 5) {
                        boolean isVisible = elRef.get() == null || (elRef.get().getWidth() > 0 && elRef.get().getHeight() > 0 && elRef.get().isShown() && elRef.get().getVisibility() == View.VISIBLE);
                        if (isVisible) {
                            int sortValue = ViewTreeUtils.computeSortScore(metrics.getSortValue(), key);
                            if (lastSortValue == -1 || sortValue <= lastSortValue) {
                                lastSortValue = sortValue;
                                elementView = elRef.get();
                            }
                        }
                    }
                }
                if (elementView != null) {
                    return elementView;
                }
            }

        } catch(Exception ex){
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }

        // Null here also covers several matches with no recorded path, and several matches of
        // which none lies at the target top.
        return null;
    }

    /**
     * Resolves the target relative to its parent locator, recursing so the outermost parent is
     * found first. The parent is searched in the same container with a fresh filter set to find
     * all. If the parent is not found, the target is searched in the original container as if it
     * had no parent. Any failure, such as a parent that is not a ViewGroup on the index path, is
     * logged and gives null.
     */
    public static View findElementInContainer(ElementSpec elementSpec, boolean scroll, WeakReference<View> container) {

        try {
            ElementLocator targetLocator = elementSpec.getLocator();
            if (targetLocator != null && targetLocator.getParentLocator() != null) {
                // the parent is searched with a fresh filter
                ElementFilter parentFilter = new ElementFilter();
                if (parentFilter.getOptions() != null) {
                    parentFilter.getOptions().setFindAll(true);
                }
                View view = findElementInContainer(new ElementSpec(targetLocator.getParentLocator(), parentFilter) , scroll, container);
                if (view != null) {
                    Integer parentIndex = targetLocator.getParentIndex();
                    // Without a parent index the target is first searched directly inside the
                    // parent in single-match mode. For a RecyclerView, the item holding it must
                    // also pass isViewVisibleInRecycler, which may post a scroll.
                    if (parentIndex == null) {
                        View targetView = findElementView(elementSpec, new WeakReference<>(view), true);
                        if (targetView != null) {
                            if (view instanceof RecyclerView) {
                                View cursor = targetView;
                                // Climbs from the target to the recycler's direct child, the item
                                // view, since visibility is judged per item.
                                while (cursor.getParent() != null && !cursor.getParent().equals(view)) {
                                    cursor = (View)cursor.getParent();
                                }
                                if (isViewVisibleInRecycler(cursor, (RecyclerView)view, scroll, elementSpec.getOffset())) {
                                    return targetView;
                                }
                            } else {
                                return targetView;
                            }
                        }

                    }

                    // With a parent index, or when the direct search fails, the item at that index
                    // or the locator's default index becomes the new container. Containers other
                    // than AdapterView and RecyclerView give no item, and then the whole search
                    // returns null.
                    view = findInContainer((ViewGroup) view, parentIndex != null ? targetLocator.getParentIndex() : targetLocator.getDefaultIndex(), scroll, elementSpec.getOffset());
                    if (view != null) {
                        container = new WeakReference<>(view);
                    } else {
                        return null;
                    }
                }
            }
            return findElementView(elementSpec, container, false);
        } catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
            return null;
        }
    }

    /**
     * Only these two adapter-backed container kinds are supported; any other ViewGroup returns
     * null.
     */
    public static View findInContainer(ViewGroup container, int index, boolean scroll, int offset) {
        if (container instanceof AdapterView) {
            return findInAdapterView((AdapterView)container, index, scroll, offset);
        } else if (container instanceof RecyclerView) {
            return findInRecyclerView((RecyclerView)container, index, scroll, offset);
        }
        return null;

    }

    /**
     * Returns the item view at the position when it is available, or the selected view when that
     * position is selected. Otherwise it returns null and, with scroll set, posts a scroll toward
     * the position so that a later call can find it.
     */
    public static View findInAdapterView(final AdapterView adapterView, final int position, boolean scroll, final int offset) {
        View element = null;
        try {
            element = DisplayUtils.getItemView(position, adapterView);
            if (element == null) {
                if (adapterView.getSelectedItemPosition() == position) {
                    element = adapterView.getSelectedView();
                } else {
                    if (scroll) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    if (adapterView instanceof AbsListView) {
                                        if (adapterView.getChildAt(0) != null) {
                                            // The distance assumes every row has the first child's
                                            // height: height 100, target 10 and last visible 6
                                            // give 100 × 5 = 500 pixels plus the offset, animated
                                            // over 300 ms. Lists that are not AbsListView jump
                                            // with setSelection instead.
                                            int h =  adapterView.getChildAt(0).getHeight();
                                            int dist = h * (position - adapterView.getLastVisiblePosition() + 1);
                                            ((AbsListView)adapterView).smoothScrollBy(dist + offset, 300);

                                        }
                                    } else {
                                        adapterView.setSelection(position);
                                    }
                                } catch (Exception e) {
                                    Logger.warn(Category.FIND_ELEMENT, e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(Category.FIND_ELEMENT, e.getMessage());
        }

        return element;
    }

    /**
     * Find an element in a RecyclerView container by its index.
     * If requested and the element was not found, issue a scroll to the index.
     * @param container The RecyclerView to search in
     * @param index The index it should appear in
     * @param scroll Whether to scroll it into view if not visible
     * @param offset Extra scroll offset
     * @return The View in that index, or null if not found
     */
    public static View findInRecyclerView(RecyclerView container, int index, boolean scroll, int offset) {
        View view = null;
        try {
            RecyclerView.ViewHolder viewHolder = null;
            try {
                // Looks up the holder by adapter position; a null holder means the item is not
                // laid out now. If the call throws, the fallback reads the attached child at that
                // index, counting only attached children.
                viewHolder = container.findViewHolderForAdapterPosition(index);
                view = viewHolder != null ? viewHolder.itemView : null;
            } catch (Throwable ignored) {
                if (index < container.getChildCount()) {
                    view = container.getChildAt(index);
                }
            }
            // A view that is found but not visible counts as not found: null is returned and, with
            // scroll set, ViewTreeUtils.scrollRecycler is asked to bring the index in, so the
            // caller has to search again later.
            boolean found = isViewVisibleInRecycler(view, container, scroll, offset);
            if (found) {
                return view;
            } else {
                if (scroll) {
                    ViewTreeUtils.scrollRecycler(container, index, offset);
                }
            }
        } catch (Exception e) {
            Logger.warn(Category.FIND_ELEMENT, "Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Find views by id inside a parent view
     */
    public static List<WeakReference<View>> findViewsById(WeakReference<View> viewTree, int viewId) {
        List<WeakReference<View>> views = new ArrayList<>();

        if (viewTree.get() == null) {
            return views;
        }

        try {

            if (viewTree.get().getId() == viewId) {
                views.add(viewTree);
            }
            int numChildren = ((ViewGroup)viewTree.get()).getChildCount();
            for (int i = 0; i < numChildren && viewTree.get() != null; i++) {
                final View child = ((ViewGroup)viewTree.get()).getChildAt(i);
                if (child instanceof ViewGroup) { // recurse
                    views.addAll(findViewsById(new WeakReference<>(child), viewId));
                } else if (child.getId() == viewId) {
                    views.add(new WeakReference<>(child));
                }
            }
        } catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }

        return views;
    }

    /**
     * Same preorder walk as findViewsById, matching by exact simple class name with null matching
     * every view; a root that is not a ViewGroup is only tested itself.
     */
    public static List<WeakReference<View>> findViewsByClassName(WeakReference<View> viewTree, String className) {
        List<WeakReference<View>> views = new ArrayList<>();

        if (viewTree.get() == null) {
            return views;
        }

        try {
            if (matchesClassName(viewTree.get(), className)) {
                views.add(viewTree);
            }

            if (viewTree.get() instanceof ViewGroup) {
                int numChildren = ((ViewGroup) viewTree.get()).getChildCount();

                for (int i = 0; i < numChildren && viewTree.get() != null; i++) {
                    final View child = ((ViewGroup) viewTree.get()).getChildAt(i);

                    if (child instanceof ViewGroup) { // recurse
                        views.addAll(findViewsByClassName(new WeakReference<>(child), className));
                    } else if (matchesClassName(child, className)) {
                        views.add(new WeakReference<>(child));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }

        return views;
    }


    /**
     * Perform scroll into view of an element through all its scrollable parents
     */
    public static void scrollIntoView(final View element, int offset) {
        try {
            ViewParent parent = element.getParent();
            while (parent != null) {

                if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {
                    scrollToView((ViewGroup)parent, element, offset);
                }
                if (parent instanceof NestedScrollView) {
                    scrollParentsToView((View)parent, element, offset);
                }
                if (CoordinatorLayout.class.isInstance(parent)) {
                    Object appBarLayout = ViewTreeUtils.findAppBarLayout((ViewGroup) parent);
                    if (appBarLayout instanceof AppBarLayout) {
                        ViewTreeUtils.collapseAppBar(appBarLayout);
                    }
                }
                parent = parent.getParent();
            }
        } catch (Throwable e) {
            Logger.warn(Category.FIND_ELEMENT, e.getMessage());
        }

    }

    /**
     * Finds the nearest CoordinatorLayout above current and, if it has an app bar, collapses it
     * through reflection, then posts a scroll of current toward the target; current has to be a
     * ViewGroup for the final cast.
     */
    public static void scrollParentsToView(View current, final View target, final int offset) {
        try {

            ViewParent parent = current.getParent();
            ViewGroup coordinator = null;
            while (parent != null) {
                if (CoordinatorLayout.class.isInstance(parent)) {
                    coordinator = (ViewGroup)parent;
                    break;
                }
                parent = parent.getParent();
            }

            Object appBarLayout = null;
            if (coordinator != null) {
                appBarLayout = ViewTreeUtils.findAppBarLayout(coordinator);
            }
            if (appBarLayout != null) {
                collapseAppBarReflection(current, appBarLayout, coordinator);
            }
            scrollToView((ViewGroup)current, target, offset);
        } catch (Throwable e) {
            Logger.warn(Category.FIND_ELEMENT, e.getMessage());
        }
    }

    // Collapses the AppBarLayout by invoking its behavior's onNestedPreScroll through reflection
    public static void collapseAppBarReflection(final View target, final Object appBarLayout, final Object coordinator) {
        // Reaches onNestedPreScroll on the app bar's layout behavior through reflection and posts
        // a call with a vertical pre-scroll of 1000 and a fresh consumed array, so it runs later
        // on the main thread. Class.getMethod matches parameter types exactly, so the lookup uses
        // the coordinator's runtime class; a lookup failure is only logged at debug level.
        try {
            if (appBarLayout != null && coordinator != null && AppBarLayout.class.isInstance(appBarLayout)) {

                Method getLayoutParams = appBarLayout.getClass().getMethod("getLayoutParams");
                getLayoutParams.setAccessible(true);
                final Object param = getLayoutParams.invoke(appBarLayout);

                if (param != null) {
                    Method getBehavior = param.getClass().getMethod("getBehavior");
                    getBehavior.setAccessible(true);
                    final Object behavior = getBehavior.invoke(param);

                    if (behavior != null) {
                        Method onNestedPreScroll;
                        onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll",
                                coordinator.getClass(), View.class, View.class, int.class, int.class, int[].class);
                        onNestedPreScroll.setAccessible(true);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    onNestedPreScroll.invoke(behavior, coordinator, appBarLayout, target, 0, 1000, new int[2]);
                                } catch (Throwable e) {
                                    Logger.debug(Category.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(Category.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }
        // ViewTreeUtils.collapseAppBar runs as well, whether or not the reflective path worked,
        // and right away on the calling thread rather than posted.
        if (appBarLayout != null) {
            ViewTreeUtils.collapseAppBar(appBarLayout);
        }
    }

    /**
     * The position is computed inside the posted runnable, so it uses the layout at run time.
     * Since computeViewOffset centers the view, the scroll places it mid-group and then shifts it
     * by offset: group height 1000, element height 200 and element top 1500 give 1500 − 400 =
     * 1100, so scrollTo(0, 1100 + offset). Groups of other kinds are left alone.
     */
    public static void scrollToView(final ViewGroup group, final View element, final int offset) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Point origin = ViewFinder.getViewOffset(group, element);
                    if (group instanceof ScrollView) {
                        group.scrollTo(0, origin.y + offset);
                    } else if (group instanceof HorizontalScrollView) {
                        group.scrollTo(origin.x + offset, 0);
                    } else if (group instanceof NestedScrollView) {
                        group.scrollTo(0, origin.y + offset);
                    }
                } catch (Exception e) {
                    Logger.warn(Category.FIND_ELEMENT, e.getMessage());
                }
            }
        });
    }

    /**
     * A pure check with no scrolling and no overlay test, so a covered view can still count as
     * visible.
     */
    public static boolean isViewVisible(View searchView) {
        return isViewShown(searchView, false, false, 0);
    }

    public static boolean isViewVisibleInRecycler(final View view, final RecyclerView container, boolean scroll, int offset) {
        if (view == null) {
            return false;
        }
        // With scroll, passes if either the container or the item counts as shown; without it,
        // only the item counts. The scroll flag applies only to the container check.
        if ((scroll && isViewShown(container, scroll, true, offset)) || isViewShown(view,false,true, offset)) {
            // in case we just need to know if visible, return now without scrolling
            if (!scroll) {
                return true;
            }
            // Past this point the result is true even when a scroll is posted; width and height
            // are the pixels hidden in each axis, measured against the visible rect.
            try {
                Rect rect = ViewBoundsUtils.getVisibleRect(view);
                int width = Math.abs(view.getWidth() - rect.width());
                int height = Math.abs(view.getHeight() - rect.height());
                int x = 0, y = 0;
                // container is smaller than child - check actual location
                if (width > 0 && view.getWidth() < container.getWidth()) {
                    // The side is picked by comparing rect.left with how far rect.right lies from
                    // the container width: container width 1000 with a rect from 800 to 1000 gives
                    // 800 > 0, so x is the positive hidden width. The vertical case works the same
                    // way with top and bottom.
                    if (rect.left > Math.abs(rect.right - container.getWidth())) {
                        // view should be moved right to show
                        x = width;
                    } else {
                        // view should be moved left to show
                        x = width * -1;
                    }
                }
                if (height > 0 && view.getHeight() < container.getHeight()) {
                    if (rect.top > Math.abs(rect.bottom - container.getHeight())) {
                        // view should be moved down to show
                        y = height;
                    } else {
                        // view should be moved up to show
                        y = height * -1;
                    }
                }

                // here we know that the view needs to be scrolled at least part-way into view
                if ((width > 0 && container.getWidth() >= view.getWidth()) || (height > 0 && container.getHeight() >= view.getHeight())) {
                    final int xDist = x;
                    final int yDist = y;
                    // on the UI thread, scroll the container the minimum it needs
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                // In a RecyclerView, scroll by the minimum amount to make the child view any amount visible
                                container.scrollBy(xDist, yDist);
                            } catch (Exception e) {
                                Logger.warn(Category.FIND_ELEMENT, e.getMessage());
                            }
                        }
                    });

                }
            } catch (Exception e) {
                Logger.warn(Category.FIND_ELEMENT, e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive match on the simple class name; a null className matches any view.
     */
    public static boolean matchesClassName(View view, String className) {
        String currName = DisplayUtils.getClassSimpleName(view.getClass());
        return className == null || (currName != null && currName.equals(className));
    }

    /**
     * A view counts as shown when it has size, its own visibility is VISIBLE, it has a global
     * visible rect, and at most 30% of its width and height is clipped, or it is at least as wide
     * or tall as the screen. With checkOverlays it must also be topmost unless
     * DisplayUtils.isOverlayAllowed() is true. Height 200 with 150 visible gives 50 ≤ 60 and
     * passes; with 100 visible, 100 > 60 fails. With scroll set, a scroll is requested for a
     * failing view and for a passing but clipped one that fits on screen, and the result reflects
     * the state before scrolling.
     */
    public static boolean isViewShown(View element, boolean scroll, boolean checkOverlays, int offset) {
        boolean isShown = false;
        try {

            if (element != null && element.getWidth() > 0 && element.getHeight() > 0 && element.getVisibility() == View.VISIBLE) {
                Rect visibleRect = new Rect();
                View root = element.getRootView();
                boolean overlayAllowed = DisplayUtils.isOverlayAllowed();
                Point rootSize = DisplayUtils.getScreenSize(root);
                boolean hasVisibleRect = element.getGlobalVisibleRect(visibleRect);
                int x = Math.abs(element.getWidth() - visibleRect.width()); //check horizontal visibility
                int y = Math.abs(element.getHeight() - visibleRect.height()); //check vertical visibility
                // partly clipped while it would still fit on the screen
                boolean needsScroll = (x != 0 && rootSize.x >= element.getWidth()) || (y != 0 && rootSize.y >= element.getHeight());
                if (hasVisibleRect && ((y <= element.getHeight() * 0.3F && x <= element.getWidth() * 0.3F) || rootSize.x <= element.getWidth() || rootSize.y <= element.getHeight())
                        && (overlayAllowed || !checkOverlays || (root != null && isTopmostView(new WeakReference<>(element), new WeakReference<>(root))))) { // detect overlays by z-index
                    if (scroll && needsScroll) {
                        scrollIntoView(element, offset);
                    }
                    isShown = true;
                } else if (scroll) {
                    try {
                        scrollIntoView(element, offset);
                    } catch (Exception e) {
                        Logger.warn(Category.FIND_ELEMENT, "Crashed while trying to scroll. error: %s", e.getMessage());
                    }
                }
            }
        }  catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }
        return isShown;
    }

    /**
     * The whole text must match (Matcher.matches, not find), the pattern is compiled on each call,
     * and a null text or an invalid pattern yields false, the latter with a warning.
     */
    public static boolean matchesRegex(String pattern, String text) {
        boolean matches = false;
        if (text != null) {
            try {
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(text);
                matches = m.matches();
            } catch (Exception ex) {
                Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
            }
        }
        return matches;

    }

    /**
     * Lists the views under the element's global visible rect and treats the last one as on top.
     * The element passes if that view has the same id, so any view sharing its id counts, or if
     * DisplayUtils.isSameRoot accepts the pair. A root that is not a ViewGroup throws on the cast
     * and gives false.
     */
    public static boolean isTopmostView(WeakReference<View> view, WeakReference<View> root) {
        boolean result = false;
        try {
            Rect rect = new Rect();
            if (view.get() != null) {
                view.get().getGlobalVisibleRect(rect);
                ArrayList<WeakReference<View>> views = ViewTreeUtils.listViewsInRect(new WeakReference<ViewGroup>((ViewGroup) root.get()), rect);
                if (views.size() > 0) {
                    View topmostView = views.get(views.size() - 1).get(); //the last view should be the topmost
                    if (topmostView != null) {
                        if (topmostView.getId() == view.get().getId() || DisplayUtils.isSameRoot(view, new WeakReference<>(topmostView))) {
                            result = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }
        return result;
    }

    /**
     * Adds the left and top of each ancestor below viewGroup to the view's own, giving its
     * position in the group's content coordinates, then subtracts half the free space so that
     * scrolling to it centers the view: a view 100 wide at x 700 in a group 500 wide gives 700 −
     * 200 = 500. If viewGroup is not an ancestor the walk reaches a null parent, and the partial
     * sum is returned without centering.
     */
    public static Point computeViewOffset(final ViewGroup viewGroup, final View view) {
        Point origin = new Point(view.getLeft(), view.getTop());
        try {
            ViewGroup parent = (ViewGroup) view.getParent();
            while (!parent.equals(viewGroup)) {
                origin.x += parent.getLeft();
                origin.y += parent.getTop();
                parent = (ViewGroup) parent.getParent();
            }

            // center the view within the group
            origin.x -= (viewGroup.getWidth() - view.getWidth()) / 2;
            origin.y -= (viewGroup.getHeight() - view.getHeight()) / 2;
        } catch (Exception ex) {
            Logger.warn(Category.FIND_ELEMENT, ex.getMessage());
        }
        return  origin;
    }

    /**
     * Searches depth-first for the first descendant whose content description equals desc exactly
     * and stops at the first hit. The root itself is never tested, and a root that is not a
     * ViewGroup or an empty desc gives null.
     */
    public static View findViewByContentDescription(WeakReference<View> viewTree, String desc) {
        View searchView = null;

        if (viewTree.get() != null && viewTree.get() instanceof ViewGroup) {
            int numChildren = ((ViewGroup) viewTree.get()).getChildCount();
            try {
                if (!TextUtils.isEmpty(desc)) {
                    String curDesc = null;
                    for (int i = 0; i < numChildren && searchView == null && viewTree.get() != null; i++) {
                        if (viewTree.get() instanceof ViewGroup) {
                            View candidate = ((ViewGroup) viewTree.get()).getChildAt(i);
                            CharSequence currDescSeq = candidate.getContentDescription();
                            if (currDescSeq != null) {
                                curDesc = currDescSeq.toString();
                            }
                            if (desc.equals(curDesc)) {
                                searchView = candidate;
                            } else if (candidate instanceof ViewGroup) {
                                searchView = findViewByContentDescription(new WeakReference<>(candidate), desc);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn(Category.FIND_ELEMENT, "Failed to find element by accessibility Id " + e.getMessage());
            }
        }
        return searchView;
    }

}
