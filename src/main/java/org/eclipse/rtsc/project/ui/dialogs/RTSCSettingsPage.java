/*
 * Provides a settings page, injected into a host site, where the user picks RTSC products, an
 * XDCtools version, package repositories and the target, platform and build profile, in
 * preferences, project properties or wizard mode. Before initializeControls runs, values live in
 * plain fields; afterwards the widgets hold them, and each getter and setter checks the
 * isInitializing and isInitialized flags to choose between the two. Each product or repository
 * change runs onProductsOrRepositoriesChanged, which renumbers excluded entries, rebuilds xdcPath
 * and refreshes the tree, and then updateTarget, updatePlatform and updateBuildProfile run.
 * Platform choices load lazily from the RTSC server when the platform combo next gains focus.
 */
package org.eclipse.rtsc.project.ui.dialogs;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCoreMessages;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIImages;
import com.ti.common.project.ui.internal.dialogs.IInjectedPage;
import com.ti.common.project.ui.internal.dialogs.IInjectedPageSite;
import com.ti.common.project.ui.internal.dialogs.ProductDetailsDialog;
import com.ti.common.project.ui.internal.properties.CTIToolTipProvider;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.builddefinitions.xdc.XDCCoreMessages;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.ui.RTSCProjectUIImages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIMessages;
import org.eclipse.rtsc.project.ui.RTSCProjectUIPlugin;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCServer;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProduct;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * Implements IInjectedPage, so the host site drives the lifecycle: createControls first, then
 * initializeControls, with synchronize run whenever the page is made visible. The public getters
 * and setters may be called before any widget exists and then work only on fields.
 */
public class RTSCSettingsPage implements IInjectedPage {
    
    /**
     * Decides which controls exist and how repositories are handled: PREFERENCES has no
     * build-profile combo and no expand button, WIZARD seeds products on first load, and both
     * return repository strings unresolved; only PROPERTIES resolves repository macros through the
     * CDT build macro provider.
     */
    public enum Mode {
        PREFERENCES,
        PROPERTIES,
        WIZARD;
    }
    
    private static final String EMPTY = ""; //$NON-NLS-1$
    
    /**
     * Separator handed to the build macro provider when one repository entry expands to a list of
     * paths.
     */
    private static final String COMMA = ", "; //$NON-NLS-1$
    
    /** Dialog-settings section shared with the repository and product dialogs. */
    public static final String SECT__RTSC_SETTINGS_PAGE = "RTSCSettingsPage"; //$NON-NLS-1$
    
    private final IInjectedPageSite pageSite;
    
    private final Mode mode;
    
    /**
     * Server queried for default targets, platforms and build profiles; fetched once from the
     * managed-build plugin in the constructor and shared by every update method.
     */
    private final RTSCServer rtscServer;

    /**
     * Project attributes last loaded from the page site; synchronize compares the site's current
     * attributes against this to decide whether a full reload is needed, and every server query
     * receives it.
     */
    private ProjectAttributes context;
    

    private Composite clientArea;
    
    private TreeViewer lstProducts;
    
    private Button btnEdit;
    
    private Button btnExpand;
    
    private Button btnExclude;
    
    private Button btnRemove;

    private Button btnUp;
    
    private Button btnDown;
    
    private Button btnDetails;
    
    private Text txtTarget;
    
    private Combo cboPlatform;
    
    private Combo cboBuildProfile;
    
    
    /**
     * True while the page itself writes to widgets or loads state; the modify listeners,
     * setIsDirty and refresh all return early, so programmatic changes are not taken for user
     * edits.
     */
    private boolean isInitializing;
    
    /**
     * Set once initializeControls has finished; until then the getters and setters touch only the
     * plain fields because widget contents are not yet meaningful.
     */
    private boolean isInitialized;
    
    private boolean isDirty;

    /**
     * Mirrors of the widget values; they are authoritative only before initialization, and during
     * the update methods they hold the value to be written back to the widget.
     */
    private String target;
    
    private String platform;

    /**
     * Unresolved form of the displayed platform; the combo keeps it as widget data keyed by the
     * display text so that getSelectedPlatform(false) can return it.
     */
    private String platform_raw;

    private String buildProfile;
    
    /**
     * XDCtools choice, kept apart from products: it is shown first under the products node but is
     * never part of getSelectedProducts, and its version selects the tool location.
     */
    private ProductReference xdctoolsProduct;
    
    /**
     * Ordered products other than XDCtools. The tree uses this very list object as the products
     * category node and compares it by identity, so it is only ever mutated, never replaced.
     */
    private final List<ProductReference> products = new LinkedList<ProductReference>();
    
    /**
     * Active repository entries in order; after each onProductsOrRepositoriesChanged it equals
     * repositories minus the keys of inactiveRepositories.
     */
    private final List<String> xdcPath = new LinkedList<String>();
    
    /**
     * Excluded repositories mapped to their position in repositories, so updateRepositories can
     * put them back; a null index means append. Example: repositories [A, B, C] with B excluded
     * gives {B=1} and xdcPath [A, C]; rebuilding inserts B at index 1, giving [A, B, C] again.
     */
    private final Map<String, Integer> inactiveRepositories = new LinkedHashMap<String, Integer>();
    
    /**
     * Product type IDs whose repositories are listed in expanded form; entries for products that
     * are no longer selected are pruned on each change.
     */
    private final Set<String> expandedRepositories = new LinkedHashSet<String>();
    
    /**
     * Everything shown under the repositories node, active and excluded alike; like products, the
     * list object itself is the tree node and is matched by identity.
     */
    private final List<String> repositories = new LinkedList<String>();
    
    /**
     * Macro context used to resolve repository strings in PROPERTIES mode; the constructor
     * defaults it to the workspace.
     */
    private int macroContextType;
    
    private Object macroContext;
    
    /**
     * Set when the platform list is stale; the platform combo's focus listener calls
     * reloadPlatforms only while it is true.
     */
    private boolean shouldReloadPlatforms;

    /**
     * Platforms last returned by the server, raw name mapped to display name; set to null by every
     * forced platform update.
     */
    private Map<String, String> platforms;
    
    /**
     * Warnings that getWarningMessage reports before any other check; each is reset to null at the
     * start of its update method.
     */
    private String targetWarning;
    
    private String platformWarning;
    
    /**
     * Stores the site and mode and fetches the shared RTSC server; no widgets exist yet, so
     * setters called at this point only fill fields.
     */
    public RTSCSettingsPage(IInjectedPageSite pageSite, Mode mode) {
        this.pageSite = pageSite;
        this.mode = mode;
        this.rtscServer = RTSCManagedBuildCorePlugin.getDefault().getRTSCServer();
        
        // Workspace is the default macro context; a caller can replace it with setMacroContext
        // before repositories are resolved.
        setMacroContext(IBuildMacroProvider.CONTEXT_WORKSPACE, ResourcesPlugin.getWorkspace());
    }
    
    @Override
    public String getId() {
        // Fixed identifier the host site uses for this page, the same in every mode.
        return "PRODUCTS"; //$NON-NLS-1$
    }

    @Override
    public String getName() {
        return RTSCProjectUIMessages.rtscConfigurationProjectSettingsPage_name;
    }

    @Override
    public String getShortName() {
        return RTSCProjectUIMessages.rtscConfigurationProjectSettingsPage_shortName;
    }

    @Override
    public Image getImage() {
        return CommonProjectUIImages.getImage("icons/obj16/productType.gif"); //$NON-NLS-1$
    }

    @Override
    public String getDescription() {
        return RTSCProjectUIMessages.rtscConfigurationProjectSettingsPage_description;
    }
    
    @Override
    public void dispose() {
        // Disposing the client area also disposes every child widget; the null and disposed checks
        // let dispose run twice or before createControls.
        if (this.clientArea != null && !this.clientArea.isDisposed()) {
            this.clientArea.dispose();
            this.clientArea = null;
        }
    }

    @Override
    public Control createControls(Composite parent) {
        this.clientArea = new Composite(parent, SWT.NONE);
        this.clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.clientArea.setLayout(new GridLayout());
        
        Composite cmp = this.clientArea;
        // Outside preferences the groups sit in one more nested composite; in preferences they go
        // straight into the client area.
        if (this.mode != Mode.PREFERENCES) {
            cmp = new Composite(this.clientArea, SWT.NONE);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            cmp.setLayout(new GridLayout());
        }
        
        Group grpDependencies = new Group(cmp, SWT.NONE);
        grpDependencies.setText("Products and repositories"); //$NON-NLS-1$
        grpDependencies.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        grpDependencies.setLayout(new GridLayout(2, false));
        
        // Multi-selection tree whose two top-level nodes are the products and repositories lists
        // themselves; auto-expand level 2 shows their children without user action.
        this.lstProducts = new TreeViewer(grpDependencies, SWT.BORDER | SWT.MULTI); 
        this.lstProducts.getControl().setLayoutData(CommonUIUtil.createGridData(this.lstProducts.getControl(), true, true));
        this.lstProducts.setAutoExpandLevel(2);
        this.lstProducts.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object inputElement) {
                // The input object itself is never read; a null input, as before setInput, gives
                // an empty tree, and any other input makes the content come from the page's own
                // lists.
                if (inputElement == null) {
                    return new String[0];
                }
                else {
                    List<Object> elements = new LinkedList<Object>();
                    // A category node is listed only when it has children; for the products node
                    // the XDCtools entry counts too.
                    if (!RTSCSettingsPage.this.products.isEmpty() || RTSCSettingsPage.this.xdctoolsProduct != null)
                        elements.add(RTSCSettingsPage.this.products);
                    if (!RTSCSettingsPage.this.repositories.isEmpty())
                        elements.add(RTSCSettingsPage.this.repositories);
                    return elements.toArray();
                }
            }
            
            @Override
            public boolean hasChildren(Object element) {
                if (element == RTSCSettingsPage.this.products) {
                    if (RTSCSettingsPage.this.products.isEmpty() && RTSCSettingsPage.this.xdctoolsProduct == null)
                        return false;
                    else
                        return true;
                }
                else if (element == RTSCSettingsPage.this.repositories) {
                    return !RTSCSettingsPage.this.repositories.isEmpty();
                }
                else {
                    return false;
                }
            }

            @Override
            public Object[] getChildren(Object element) {
                if (element == RTSCSettingsPage.this.products) {
                    List<Object> children = new LinkedList<Object>();
                    // XDCtools is listed first, ahead of the ordered products, but stays outside
                    // the products list, so Up and Down never move it.
                    if (RTSCSettingsPage.this.xdctoolsProduct != null)
                        children.add(RTSCSettingsPage.this.xdctoolsProduct);
                    children.addAll(RTSCSettingsPage.this.products);
                    return children.toArray();
                }
                else if (element == RTSCSettingsPage.this.repositories) {
                    return RTSCSettingsPage.this.repositories.toArray();
                }
                else {
                    return null;
                }
            }

            @Override
            public Object getParent(Object element) {
                // No parent links are needed: the tree is two levels deep and the page expands its
                // nodes itself.
                return null;
            }
        });
        this.lstProducts.setLabelProvider(new CommonUIUtil.StyledLabelProvider(new CommonUIUtil.StyledLabelProvider.AStyledLabelProviderDelegate() {
            @Override
            public StyledString getStyledText(Object element) {
                if (element == RTSCSettingsPage.this.products) {
                    return new StyledString(RTSCProjectUIMessages.rtscSettingsPage_products);
                }
                else if (element instanceof ProductReference) {
                    ProductReference productRef = (ProductReference)element;
                    IProduct product = productRef.getProduct();
                    StyledString styled = new StyledString(productRef.getProductTypeDisplayName());
                    Map<String, StyledString.Styler> stylerOverrides = new HashMap<String, StyledString.Styler>();
                    String versionString = productRef.version.toDisplayString();
                    // When the referenced version differs from the installed product's version,
                    // the referenced one is shadowed and followed by an arrow and the actual
                    // version. Example: a reference to 1.2 whose product reports 1.3 is shown as
                    // the type name followed by [1.2 ➜ 1.3], with 1.2 shadowed.
                    if (product != null && !product.getVersion().equals(productRef.version)) {
                        stylerOverrides.put(versionString, new CommonUIUtil.ShadowedStyler());
                        versionString += " \u279c " +product.getVersion().toDisplayString(); //$NON-NLS-1$
                    }
                    styled.append(MessageFormat.format("  [{0}]", versionString), StyledString.DECORATIONS_STYLER); //$NON-NLS-1$
                    // Styles are applied after the whole string is built, at the first occurrence
                    // of each overridden substring in the label.
                    for (Map.Entry<String, StyledString.Styler> e : stylerOverrides.entrySet())
                        styled.setStyle(styled.getString().indexOf(e.getKey()), e.getKey().length(), e.getValue());
                    return styled;
                }
                else if (element == RTSCSettingsPage.this.repositories) { 
                    return new StyledString(RTSCProjectUIMessages.rtscSettingsPage_repositories);
                }
                else if (RTSCSettingsPage.this.repositories.contains(element)) {
                    // Excluded repositories are drawn with the disabled style; getImage adds an
                    // inactive overlay on top.
                    if (RTSCSettingsPage.this.inactiveRepositories.containsKey(element)) {
                        return new StyledString((String)element, new CommonUIUtil.DisabledStyler());
                    }
                    else {
                        return new StyledString((String)element);
                    }
                }
                else {
                    return new StyledString();
                }
            }

            @Override
            public Image getImage(Object element) {
                if (element == RTSCSettingsPage.this.products) {
                    return CommonProjectUIImages.getImage("icons/obj16/productType.gif"); //$NON-NLS-1$
                }
                else if (element instanceof ProductReference) {
                    ProductReference productRef = (ProductReference)element;
                    Image img = CommonProjectUIImages.getImage("icons/obj16/product.gif"); //$NON-NLS-1$
                    // Overlay priority is error, then warning, then info; only the first message
                    // found is drawn.
                    if (productRef.getError() != null) {
                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/error_co.gif"); //$NON-NLS-1$
                    }
                    else if (productRef.getWarning() != null) {
                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/warning_co.gif"); //$NON-NLS-1$
                    }
                    else if (productRef.getInfo() != null) {
                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/info_co.gif"); //$NON-NLS-1$
                    }
                    else {
                        // With no message at all, the wizard marks the XDCtools entry with an info
                        // overlay when its version equals the preferred version from preferences,
                        // after that preference is mapped to a supported tool version.
                        if (RTSCSettingsPage.this.mode == Mode.WIZARD) {
                            if (productRef == RTSCSettingsPage.this.xdctoolsProduct) {
                                Version preferredXDCVersion = XDCToolDiscoveryManager.findSupportedToolVersion(RTSCProjectCorePreferences.getXDCVersion());
                                if (preferredXDCVersion != null) {
                                    if (preferredXDCVersion.equals(RTSCSettingsPage.this.xdctoolsProduct.version))
                                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/info_co.gif"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                    return img;
                }
                else if (element == RTSCSettingsPage.this.repositories) {
                    return RTSCProjectUIImages.getImage("icons/obj16/repositories.gif"); //$NON-NLS-1$
                }
                else if (RTSCSettingsPage.this.repositories.contains(element)) {
                    Image img = RTSCProjectUIImages.getImage("icons/obj16/repository.gif"); //$NON-NLS-1$
                    // Passing true also requires every resolved path to be an existing directory,
                    // so unresolved macros and missing folders both get the warning overlay;
                    // outside PROPERTIES the entry comes back unchanged and no warning appears.
                    String[] resolvedRepositories = RTSCSettingsPage.this.resolveRepository((String)element, true);
                    if (resolvedRepositories == null) {
                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/warning_co.gif"); //$NON-NLS-1$
                    }
                    if (RTSCSettingsPage.this.inactiveRepositories.containsKey(element)) {
                        img = CommonProjectUIImages.getImageWithOverlay(img, "icons/ovr16/inactive_co.gif"); //$NON-NLS-1$
                    }
                    return img;
                }
                else {
                    return null;
                }
            }
        }));
        // Tooltip content is rebuilt for each hovered item; title, text, click handler and items
        // are all set at the end every time, so values from a previous item are cleared with null.
        new CTIToolTipProvider(this.lstProducts.getTree()) {
            @Override public void updateToolTipContent(Item item) {
                String tooltipTitle = null;
                String tooltipText = null;
                Runnable tooltipClickHandler = null;
                Map<String, Image> tooltipItems = null;
                Object element = item.getData();
                if (element instanceof ProductReference) {
                    ProductReference productRef = (ProductReference)element;
                    String error = productRef.getError();
                    String warning = productRef.getWarning();
                    String info = productRef.getInfo();
                    // Product tooltips follow the same error, warning, info priority as the image
                    // overlays.
                    if (error != null) {
                        tooltipText = error;
                    }
                    else if (warning != null) {
                        tooltipText = warning;
                    }
                    else if (info != null) {
                        tooltipText = info;
                    }
                    else {
                        if (RTSCSettingsPage.this.mode == Mode.WIZARD) {
                            if (productRef == RTSCSettingsPage.this.xdctoolsProduct) {
                                Version preferredXDCVersion = XDCToolDiscoveryManager.findSupportedToolVersion(RTSCProjectCorePreferences.getXDCVersion());
                                if (preferredXDCVersion != null) {
                                    if (preferredXDCVersion.equals(RTSCSettingsPage.this.xdctoolsProduct.version))
                                        tooltipText = NLS.bind(RTSCProjectUIMessages.rtscSettingsPage_msg_preferredXDCVersionSelected, preferredXDCVersion.toDisplayString());
                                }
                            }
                        }
                    }
                }
                else if (RTSCSettingsPage.this.repositories.contains(element)) {
                    String repository = (String)element;
                    // Resolving twice tells two failures apart: first without the directory check,
                    // to catch macros that do not resolve, then with it, to catch paths that
                    // resolve but do not exist.
                    String[] resolvedRepositories = RTSCSettingsPage.this.resolveRepository(repository, false);
                    if (resolvedRepositories == null) {
                        tooltipText = RTSCProjectUIMessages.rtscSettingsPage_msg_unresolvedRepository;
                    }
                    else {
                        resolvedRepositories = RTSCSettingsPage.this.resolveRepository(repository, true);
                        if (resolvedRepositories == null) {
                            tooltipText = RTSCProjectUIMessages.rtscSettingsPage_msg_nonExistentRepository;
                        }
                        else {
                            // Only macro-based entries outside the wizard get the owning product
                            // as a clickable title and a list of the folders they expand to.
                            if (repository.contains("${") && RTSCSettingsPage.this.mode != Mode.WIZARD) { //$NON-NLS-1$
                                final ProductReference contributingProduct = RTSCSettingsPage.this.findOwnerProduct(repository);
                                if (contributingProduct != null) {
                                    tooltipTitle = NLS.bind(CommonProjectCoreMessages.productVariableListDecorator_contributedByProduct, contributingProduct.toDisplayString());
                                    tooltipClickHandler = new Runnable() {
                                        @Override public void run() {
                                            new ProductDetailsDialog(RTSCSettingsPage.this.pageSite.getShell(), contributingProduct.getProduct()).open();
                                        }
                                    };
                                }
                                
                                tooltipItems = new LinkedHashMap<String, Image>();
                                for (String resolvedRepository : resolvedRepositories) {
                                    tooltipItems.put(resolvedRepository, PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
                                }
                            }
                        }
                    }
                }
                
                setToolTipTitle(tooltipTitle);
                setToolTipText(tooltipText);
                setToolTipClickHandler(tooltipClickHandler);
                setToolTipItems(tooltipItems);
            }
        };
        
        Composite cmpButtons = new Composite(grpDependencies, SWT.NONE);
        GridData gdCmpButtons = new GridData();
        gdCmpButtons.verticalAlignment = SWT.TOP;
        cmpButtons.setLayoutData(gdCmpButtons);
        GridLayout glCmpButtons = new GridLayout();
        glCmpButtons.marginWidth = 0;
        glCmpButtons.marginHeight = 0;
        cmpButtons.setLayout(glCmpButtons);
        
        Button btnAdd = new Button(cmpButtons, SWT.PUSH);
        btnAdd.setText(CommonUIMessages.btnAdd_label);
        GridData gdBtnAdd = new GridData(CommonUIUtil.computeWidthHint(btnAdd), SWT.DEFAULT);
        gdBtnAdd.verticalAlignment = SWT.TOP;
        btnAdd.setLayoutData(gdBtnAdd);
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // The selection at click time is kept so it can be reselected if the dialog picks
                // neither a product nor a repository.
                Object element = RTSCSettingsPage.this.lstProducts.getStructuredSelection().getFirstElement();
                
                // Products already chosen, XDCtools included, are handed to the dialog and also
                // used below to reject a duplicate.
                Set<ProductReference> alreadySelectedProducts = new HashSet<ProductReference>(RTSCSettingsPage.this.products);
                if (RTSCSettingsPage.this.xdctoolsProduct != null)
                    alreadySelectedProducts.add(RTSCSettingsPage.this.xdctoolsProduct);
                
                RTSCProductSelectionDialog d = new RTSCProductSelectionDialog(RTSCSettingsPage.this.pageSite.getShell(), alreadySelectedProducts, RTSCSettingsPage.this.mode);
                try {
                    if (d.open() != Window.OK)
                        return;
                }
                finally {
                    RTSCSettingsPage.this.lstProducts.refresh();
                }
                
                if (d.isProductSelected()) {
                    ProductReference product = d.getProduct();
                    element = product;
                    if (product == null)
                        return;
                    
                    // The XDCtools type replaces the single XDCtools reference; any other new
                    // product is appended and its repositories go to the end of the list, since
                    // index -1 means append.
                    if (product.typeId.equals("com.ti.rtsc.XDCtools")) { //$NON-NLS-1$
                        RTSCSettingsPage.this.xdctoolsProduct = product;
                    } else if (!RTSCSettingsPage.this.products.contains(product) && !alreadySelectedProducts.contains(product)) {
                        RTSCSettingsPage.this.products.add(product);
                        RTSCSettingsPage.this.repositories_add(product, -1);
                    }
                }
                else if (d.isRepositorySelected()) {
                    String repository = d.getRepository();
                    element = repository;
                    // Repository text is trimmed; blank text ends the handler, and an entry
                    // already listed is not added again, though the page still refreshes.
                    if (repository == null || (repository = repository.trim()).isEmpty())
                        return;
                    
                    if (!RTSCSettingsPage.this.repositories.contains(repository))
                        RTSCSettingsPage.this.repositories.add(repository);
                }
                
                // After any change the target text is kept, while the platform and build-profile
                // lists are force-reloaded because their choices depend on products and
                // repositories.
                RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                RTSCSettingsPage.this.updateTarget(false);
                RTSCSettingsPage.this.updatePlatform(true);
                RTSCSettingsPage.this.updateBuildProfile(true);
                
                // Selects what was added, or the earlier selection when the dialog returned
                // neither kind of item.
                if (element != null)
                    RTSCSettingsPage.this.lstProducts.setSelection(new StructuredSelection(element));
            }
        });
        
        this.btnEdit = new Button(cmpButtons, SWT.PUSH);
        this.btnEdit.setText(CommonUIMessages.btnEdit_label);
        GridData gdBtnEdit = new GridData(CommonUIUtil.computeWidthHint(this.btnEdit), SWT.DEFAULT);
        gdBtnEdit.verticalAlignment = SWT.TOP;
        this.btnEdit.setLayoutData(gdBtnEdit);
        this.btnEdit.setEnabled(false);
        this.btnEdit.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                RTSCSettingsPage.this.handleEdit();
            }
        });
        
        // The expand toggle exists only outside preferences, where getContributedRepositories
        // chooses between portable forms; in preferences it always lists absolute locations.
        if (this.mode != Mode.PREFERENCES) {
            this.btnExpand = new Button(cmpButtons, SWT.TOGGLE);
            this.btnExpand.setText(RTSCProjectUIMessages.rtscSettingsPage_btnExpand);
            GridData gdBtnExpand = new GridData(CommonUIUtil.computeWidthHint(this.btnExpand), SWT.DEFAULT);
            gdBtnExpand.verticalAlignment = SWT.TOP;
            this.btnExpand.setLayoutData(gdBtnExpand);
            this.btnExpand.setEnabled(false);
            this.btnExpand.setSelection(false);
            this.btnExpand.addSelectionListener(new SelectionAdapter() {
                @Override public void widgetSelected(SelectionEvent e) {
                    // The toggle is enabled only for a single repository owned by a product with a
                    // repo macro name, so here the selection is a repository string with an owner.
                    String repository = (String)RTSCSettingsPage.this.lstProducts.getStructuredSelection().getFirstElement();
                    boolean isInactive = RTSCSettingsPage.this.inactiveRepositories.containsKey(repository);
                    ProductReference productRef = RTSCSettingsPage.this.findOwnerProduct(repository);
                    if (productRef == null)
                        return;

                    // Find the first existing repository associated with the product.
                    for (String displayedRepository : RTSCSettingsPage.this.repositories) {
                        if (RTSCSettingsPage.this.findOwnerProduct(displayedRepository) == productRef) {
                            repository = displayedRepository;
                            break;
                        }
                    }
                    // The index of the product's first entry is kept so the same slot can be
                    // reselected after its entries are swapped between collapsed and expanded
                    // forms.
                    int selectionIndex = RTSCSettingsPage.this.repositories.indexOf(repository);
                    
                    if (RTSCSettingsPage.this.btnExpand.getSelection()) {
                        RTSCSettingsPage.this.expandedRepositories.add(productRef.typeId);
                    }
                    else {
                        RTSCSettingsPage.this.expandedRepositories.remove(productRef.typeId);
                    }
                    // Removes every form of the product's entries while remembering where the
                    // first one was, then inserts the newly chosen form at that spot.
                    List<String> addedRepositories = RTSCSettingsPage.this.repositories_add(productRef, RTSCSettingsPage.this.repositories_remove(productRef));
                    
                    // If the clicked entry was excluded, each replacement entry is excluded too;
                    // onProductsOrRepositoriesChanged fills in their real indices.
                    if (isInactive) {
                        for (String addedRepository : addedRepositories) {
                            RTSCSettingsPage.this.inactiveRepositories.put(addedRepository, null);
                        }
                    }
                    
                    RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                    RTSCSettingsPage.this.updateTarget(false);  // TODO -- check if this call is necessary
                    RTSCSettingsPage.this.updatePlatform(true); // TODO -- check if this call is necessary
                    
                    RTSCSettingsPage.this.lstProducts.setSelection(new StructuredSelection(RTSCSettingsPage.this.repositories.get(selectionIndex)));
                }
            });
        }
        
        this.btnExclude = new Button(cmpButtons, SWT.TOGGLE);
        this.btnExclude.setText(RTSCProjectUIMessages.rtscSettingsPage_btnExclude);
        GridData gdBtnExclude = new GridData(CommonUIUtil.computeWidthHint(this.btnExclude), SWT.DEFAULT);
        gdBtnExclude.verticalAlignment = SWT.TOP;
        this.btnExclude.setLayoutData(gdBtnExclude);
        this.btnExclude.setEnabled(false);
        this.btnExclude.setSelection(false);
        this.btnExclude.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // Enabled only when every selected item is a repository; the toggle's new state is
                // applied to all of them, with a null index that onProductsOrRepositoriesChanged
                // replaces by the real position.
                for (Object element : RTSCSettingsPage.this.lstProducts.getStructuredSelection().toList()) {
                    String repository = (String)element;
                    if (RTSCSettingsPage.this.btnExclude.getSelection())
                        RTSCSettingsPage.this.inactiveRepositories.put(repository, null);
                    else
                        RTSCSettingsPage.this.inactiveRepositories.remove(repository);
                }

                RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                RTSCSettingsPage.this.updateTarget(false);  // TODO -- check if this call is necessary
                RTSCSettingsPage.this.updatePlatform(true); // TODO -- check if this call is necessary
                RTSCSettingsPage.this.updateBuildProfile(true); // TODO -- check if this call is necessary
            }
        });
        
        this.btnRemove = new Button(cmpButtons, SWT.PUSH);
        this.btnRemove.setText(CommonUIMessages.btnRemove_label);
        GridData gdBtnRemove = new GridData(CommonUIUtil.computeWidthHint(this.btnRemove), SWT.DEFAULT);
        gdBtnRemove.verticalAlignment = SWT.TOP;
        this.btnRemove.setLayoutData(gdBtnRemove);
        this.btnRemove.setEnabled(false);
        this.btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                for (Object element : RTSCSettingsPage.this.lstProducts.getStructuredSelection().toList()) {
                    if (element instanceof ProductReference) {
                        ProductReference product = (ProductReference)element;
                        // Removing XDCtools only clears its reference and leaves repository
                        // entries alone; other products take every form of their entries with
                        // them. Excluded markers for removed entries are pruned by
                        // onProductsOrRepositoriesChanged.
                        if (product.typeId.equals("com.ti.rtsc.XDCtools")) { //$NON-NLS-1$
                            RTSCSettingsPage.this.xdctoolsProduct = null;
                        }
                        else {
                            RTSCSettingsPage.this.products.remove(product);
                            RTSCSettingsPage.this.repositories_remove(product);
                        }
                    }
                    else if (RTSCSettingsPage.this.repositories.contains(element)) {
                        String repository = (String)element;
                        RTSCSettingsPage.this.repositories.remove(repository);
                    }
                }

                RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                RTSCSettingsPage.this.updateTarget(false);
                RTSCSettingsPage.this.updatePlatform(true);
                RTSCSettingsPage.this.updateBuildProfile(true);
            }
        });
        CommonUIUtil.createSpace(cmpButtons);
        
        this.btnUp = new Button(cmpButtons, SWT.PUSH);
        this.btnUp.setText(CommonUIMessages.btnUp_label);
        GridData gdBtnUp = new GridData(CommonUIUtil.computeWidthHint(this.btnUp), SWT.DEFAULT);
        gdBtnUp.verticalAlignment = SWT.TOP;
        this.btnUp.setLayoutData(gdBtnUp);
        this.btnUp.setEnabled(false);
        this.btnUp.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                // Moving an item up is done by moving its predecessor down one place. Example:
                // products [P, Q, R] with R selected calls moveProductDown(1), giving [P, R, Q].
                // The button is enabled for single selections only, so the loop handles one item.
                List<?> elements = RTSCSettingsPage.this.lstProducts.getStructuredSelection().toList();
                for (Object element : elements) {
                    if (element instanceof ProductReference) {
                        ProductReference productRef = (ProductReference)element;
                        int selectionIndex = RTSCSettingsPage.this.products.indexOf(productRef);
                        RTSCSettingsPage.this.moveProductDown(selectionIndex - 1);
                    }
                    else if (RTSCSettingsPage.this.repositories.contains(element)) {
                        String repository = (String)element;
                        int selectionIndex = RTSCSettingsPage.this.repositories.indexOf(repository);
                        RTSCSettingsPage.this.moveRepositoryDown(selectionIndex - 1);
                    }
                }
                
                RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                RTSCSettingsPage.this.updateTarget(false);  // TODO -- check if this call is necessary
                RTSCSettingsPage.this.updatePlatform(true); // TODO -- check if this call is necessary

                // The same objects are reselected after the lists are rebuilt, so the moved item
                // stays highlighted.
                RTSCSettingsPage.this.lstProducts.setSelection(new StructuredSelection(elements));
            }
        });
        
        this.btnDown = new Button(cmpButtons, SWT.PUSH);
        this.btnDown.setText(CommonUIMessages.btnDown_label);
        GridData gdBtnDown = new GridData(CommonUIUtil.computeWidthHint(this.btnDown), SWT.DEFAULT);
        gdBtnDown.verticalAlignment = SWT.TOP;
        this.btnDown.setLayoutData(gdBtnDown);
        this.btnDown.setEnabled(false);
        this.btnDown.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                List<?> elements = RTSCSettingsPage.this.lstProducts.getStructuredSelection().toList();
                for (Object element : elements) {
                    if (element instanceof ProductReference) {
                        ProductReference productRef = (ProductReference)element;
                        int selectionIndex = RTSCSettingsPage.this.products.indexOf(productRef);
                        // Down moves the selected item itself; on the last item the index is out
                        // of range and nothing happens.
                        RTSCSettingsPage.this.moveProductDown(selectionIndex);
                    }
                    else if (RTSCSettingsPage.this.repositories.contains(element)) {
                        String repository = (String)element;
                        int selectionIndex = RTSCSettingsPage.this.repositories.indexOf(repository);
                        RTSCSettingsPage.this.moveRepositoryDown(selectionIndex);
                    }
                }

                RTSCSettingsPage.this.onProductsOrRepositoriesChanged();

                RTSCSettingsPage.this.updateTarget(false);  // TODO -- check if this call is necessary
                RTSCSettingsPage.this.updatePlatform(true); // TODO -- check if this call is necessary
                
                RTSCSettingsPage.this.lstProducts.setSelection(new StructuredSelection(elements));
            }
        });
        CommonUIUtil.createSpace(cmpButtons);
        
        this.btnDetails = new Button(cmpButtons, SWT.PUSH);
        this.btnDetails.setText(CommonUIMessages.btnDetails_label);
        this.btnDetails.setEnabled(false);
        GridData gdBtnDetails = new GridData(CommonUIUtil.computeWidthHint(this.btnDetails), SWT.DEFAULT);
        gdBtnDetails.verticalAlignment = SWT.TOP;
        this.btnDetails.setLayoutData(gdBtnDetails);
        this.btnDetails.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                Object element = RTSCSettingsPage.this.lstProducts.getStructuredSelection().getFirstElement();
                if (element instanceof ProductReference) {
                    // Details need a resolved product; a reference whose product is not found
                    // opens nothing.
                    IProduct product = ((ProductReference)element).getProduct();
                    if (product != null) {
                        new ProductDetailsDialog(RTSCSettingsPage.this.pageSite.getShell(), product).open();
                    }
                }
            }
        });
        
        // Every selection change recomputes button states and the shading of the selected
        // product's rows.
        this.lstProducts.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override public void selectionChanged(SelectionChangedEvent event) {
                RTSCSettingsPage.this.updateButtonEnablement();
            }
        });
        this.lstProducts.addDoubleClickListener(new IDoubleClickListener() {
            @Override public void doubleClick(DoubleClickEvent event) {
                RTSCSettingsPage.this.handleEdit();
            }
        });
        
        Group detailedSettingsArea = new Group(cmp, SWT.NONE);
        detailedSettingsArea.setText("XDCtools settings"); //$NON-NLS-1$
        detailedSettingsArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        detailedSettingsArea.setLayout(new GridLayout(2, false));
        
        Label lblTarget = new Label(detailedSettingsArea, SWT.NONE);
        lblTarget.setText(RTSCProjectUIMessages.rtscSettingsPage_target);
        this.txtTarget = new Text(detailedSettingsArea, SWT.BORDER);
        this.txtTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.txtTarget.addModifyListener(new ModifyListener() {
            private String text;
            // Each field listener remembers the last text it saw and ignores events that do not
            // change it; changes made during initialization are recorded but not acted on.
            @Override public void modifyText(ModifyEvent e) {
                if (RTSCSettingsPage.this.txtTarget.getText().equals(this.text))
                    return;
                
                this.text = RTSCSettingsPage.this.txtTarget.getText();
                if (RTSCSettingsPage.this.isInitializing || !RTSCSettingsPage.this.isInitialized)
                    return;

                // A typed target invalidates the platform and build-profile lists, so both are
                // force-reloaded while the typed target itself is kept.
                RTSCSettingsPage.this.target = this.text;
                RTSCSettingsPage.this.setIsDirty(true);
                RTSCSettingsPage.this.updateTarget(false);
                RTSCSettingsPage.this.updatePlatform(true);
                RTSCSettingsPage.this.updateBuildProfile(true);
            }
        });
        
        Label lblPlatform = new Label(detailedSettingsArea, SWT.NONE);
        lblPlatform.setText(RTSCProjectUIMessages.rtscSettingsPage_platform);
        this.cboPlatform = new Combo(detailedSettingsArea, SWT.BORDER); 
        this.cboPlatform.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.cboPlatform.addModifyListener(new ModifyListener() {
            private String text;
            @Override public void modifyText(ModifyEvent e) {
                if (RTSCSettingsPage.this.cboPlatform.getText().equals(this.text))
                    return;
                
                this.text = RTSCSettingsPage.this.cboPlatform.getText();
                if (RTSCSettingsPage.this.isInitializing || !RTSCSettingsPage.this.isInitialized)
                    return;
                
                RTSCSettingsPage.this.platform = this.text;
                // The raw platform is looked up as widget data under the display text; text typed
                // by hand has no data and gives null.
                RTSCSettingsPage.this.platform_raw = (String) RTSCSettingsPage.this.cboPlatform.getData(this.text);
                RTSCSettingsPage.this.setIsDirty(true);
                RTSCSettingsPage.this.updatePlatform(false);
                // A platform change reloads nothing from the server; only the target is rechecked
                // and the site refreshed for validation.
                RTSCSettingsPage.this.refresh();
            }
        });
        // The platform list loads on focus, so the slow server query runs only when the user is
        // about to choose a platform.
        this.cboPlatform.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                if (RTSCSettingsPage.this.shouldReloadPlatforms)
                    RTSCSettingsPage.this.reloadPlatforms();
            }
        });
        
        if (this.mode != Mode.PREFERENCES) {
            Label lblBuildProfile = new Label(detailedSettingsArea, SWT.NONE);
            lblBuildProfile.setText(RTSCProjectUIMessages.rtscSettingsPage_buildProfile);
            this.cboBuildProfile = new Combo(detailedSettingsArea, SWT.BORDER); 
            this.cboBuildProfile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            this.cboBuildProfile.addModifyListener(new ModifyListener() {
                private String text;
                @Override public void modifyText(ModifyEvent e) {
                    if (RTSCSettingsPage.this.cboBuildProfile.getText().equals(this.text))
                        return;
                    
                    this.text = RTSCSettingsPage.this.cboBuildProfile.getText();
                    if (RTSCSettingsPage.this.isInitializing || !RTSCSettingsPage.this.isInitialized)
                        return;
                    
                    RTSCSettingsPage.this.buildProfile = this.text;
                    RTSCSettingsPage.this.setIsDirty(true);
                }
            });
        }
        
        IWorkbenchHelpSystem hs = PlatformUI.getWorkbench().getHelpSystem();
        String prefix = "org.eclipse.rtsc.xdctools.managedbuild.ui."; //$NON-NLS-1$
        // Help context IDs share one prefix; the build-profile ID is registered only where that
        // combo exists.
        hs.setHelp(this.clientArea, prefix + "rtsc_configuration_settings"); //$NON-NLS-1$
        hs.setHelp(this.lstProducts.getControl(), prefix + "products"); //$NON-NLS-1$
        hs.setHelp(this.txtTarget, prefix + "target"); //$NON-NLS-1$
        hs.setHelp(this.cboPlatform, prefix + "platform"); //$NON-NLS-1$
        if (this.mode != Mode.PREFERENCES)
            hs.setHelp(this.cboBuildProfile, prefix + "build_profile"); //$NON-NLS-1$
        
        return this.clientArea;
    }

    @Override
    public void initializeControls() {
        initializeControls(false);
    }
    
    /**
     * Loads state into the widgets with isInitializing set, so listeners and dirty tracking stay
     * quiet; forceReload lets the target, platform and build-profile updates replace current
     * values with fresh defaults. The finally block marks the page initialized and the platform
     * list stale even if loading throws.
     */
    private void initializeControls(boolean forceReload) {
        this.isInitializing = true;
        
        this.context = this.pageSite.getProjectAttributes();
        
        try {
            // The input is only a non-null marker; the content provider reads the page's own
            // lists.
            this.lstProducts.setInput(RTSCProductDiscoveryManager.INSTANCE);
            
            // A wizard with no products yet is seeded with the first discovered product of each
            // package-contributing type that has an RTSC adapter, and xdcPath with those products'
            // portable repository locations.
            if (this.mode == Mode.WIZARD) {
                if (this.products.isEmpty()) {
                    this.xdcPath.clear();
                    for (IProductType productType : RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false)) {
                        Set<IProduct> products = ProductDiscoveryManager.INSTANCE.getProducts(productType); 
                        if (!products.isEmpty()) {
                            IProduct product = products.iterator().next();
                            RTSCProduct rtscProduct = RTSCProduct.getAdapter(product);
                            if (rtscProduct != null) {
                                this.products.add(new ProductReference(product));
                                this.xdcPath.addAll(rtscProduct.getPortablePackageRepositoryLocations());
                            }
                        }
                    }
                }
            }
            
            // Passing the page's own lists skips the copy; these calls just rebuild the repository
            // list from xdcPath and the excluded entries.
            setSelectedProducts(this.products);
            setSelectedXDCPath(this.xdcPath);
            
            if (this.lstProducts.getTree().getItemCount() > 0) {
                this.lstProducts.expandAll();
                this.lstProducts.getTree().setTopItem(this.lstProducts.getTree().getItem(0));
            }
            
            // Renumbers excluded entries, rebuilds xdcPath and refreshes the tree; its dirty
            // marking is ignored while initializing.
            onProductsOrRepositoriesChanged();

            updateRepositories();
            
            updateTarget(forceReload);
            updatePlatform(forceReload);
            updateBuildProfile(forceReload);
        }
        finally {
            this.isInitializing = false;
            this.isInitialized = true;
            this.shouldReloadPlatforms = true;
        }
    }
    
    /**
     * Edits the first selected product or repository through the selection dialog and puts the
     * result where the old item was; a category node or an empty selection reaches the last else
     * and does nothing.
     */
    private void handleEdit() {
        Object element = this.lstProducts.getStructuredSelection().getFirstElement();
        
        if (element instanceof ProductReference) {
            ProductReference oldProduct = (ProductReference)element;
            
            Set<ProductReference> alreadySelectedProducts = new HashSet<ProductReference>(this.products);
            if (this.xdctoolsProduct != null)
                alreadySelectedProducts.add(this.xdctoolsProduct);

            RTSCProductSelectionDialog d = new RTSCProductSelectionDialog(this.pageSite.getShell(), oldProduct, alreadySelectedProducts, this.mode);
            try {
                if (d.open() != Window.OK) {
                    return;
                }
            } finally {
                this.lstProducts.refresh();
            }

            ProductReference newProduct = d.getProduct();
            element = newProduct;
            // Choosing nothing, or the same product again, changes nothing.
            if (newProduct == null || newProduct.equals(oldProduct))
                return;

            // If the chosen product is already listed, that copy and its repository entries are
            // dropped first so the list never holds it twice.
            if (this.products.contains(newProduct)) {
                this.products.remove(newProduct);
                this.repositories_remove(newProduct);
            }
            
            if (newProduct.typeId.equals("com.ti.rtsc.XDCtools")) { //$NON-NLS-1$
                this.xdctoolsProduct = newProduct;
            }
            else {
                // A non-XDCtools product replaces the old one at its index, and its repository
                // entries take the place of the old product's entries.
                this.products.set(this.products.indexOf(oldProduct), newProduct);
                this.repositories_add(newProduct, this.repositories_remove(oldProduct));
            }
        }
        else if (this.repositories.contains(element)) {
            String oldRepository = (String)element;
            boolean isInactive = this.inactiveRepositories.containsKey(oldRepository);
            
            RTSCProductSelectionDialog d = new RTSCProductSelectionDialog(this.pageSite.getShell(), oldRepository, this.mode);
            try {
                if (d.open() != Window.OK) {
                    return;
                }
            } finally {
                this.lstProducts.refresh();
            }

            String newRepository = d.getRepository();
            element = newRepository;
            // The new repository text is trimmed; blank text or an unchanged entry ends the edit.
            if (newRepository == null || (newRepository = newRepository.trim()).isEmpty() || newRepository.equals(oldRepository))
                return;

            // An existing copy of the new entry is removed together with its excluded marker; the
            // new entry then takes the old one's slot and inherits its excluded state.
            if (this.repositories.contains(newRepository)) {
                this.repositories.remove(newRepository);
                this.inactiveRepositories.remove(newRepository);
            }
            
            this.repositories.set(this.repositories.indexOf(oldRepository), newRepository);
            if (isInactive)
                this.inactiveRepositories.put(newRepository, null);
        }
        else {
            return;
        }

        this.onProductsOrRepositoriesChanged();

        this.updateTarget(false);
        this.updatePlatform(true);
        this.updateBuildProfile(true);
        
        this.lstProducts.setSelection(new StructuredSelection(element));
    }
    
    /**
     * Swaps the product at productIndex with the one after it by rebuilding the list in a copy.
     * Indices outside 0 to size minus 2 are ignored, so Up on the first item and Down on the last
     * do nothing.
     */
    private void moveProductDown(int productIndex) {
        if (productIndex < 0 || productIndex >= this.products.size() - 1)
            return;

        List<ProductReference> products_new = new LinkedList<ProductReference>();
        
        for (int i = 0; i < this.products.size(); i++) {
            ProductReference nextProduct = this.products.get(i);
            if (i == productIndex) {
                // Incrementing i here consumes the following product, which is added ahead of the
                // current one; the loop body then adds the current product.
                ProductReference followingProduct = this.products.get(++i);
                products_new.add(followingProduct);

                int nextProductRepositoryIndex = findFirstRepositoryIndex(nextProduct);
                int followingProductRepositoryIndex = findFirstRepositoryIndex(followingProduct);
                
                // When both products have listed entries, their entries are swapped as well: both
                // are removed and reinserted at the earlier of their first positions. The second
                // insertion goes to the same index, so the following product's entries land in
                // front, matching the new product order.
                if (nextProductRepositoryIndex != -1 && followingProductRepositoryIndex != -1) {
                    int reinsertionIndex = Math.min(nextProductRepositoryIndex, followingProductRepositoryIndex);
                    
                    repositories_remove(nextProduct);
                    repositories_remove(followingProduct);
                    
                    this.repositories_add(nextProduct, reinsertionIndex);
                    this.repositories_add(followingProduct, reinsertionIndex);
                }
            }
            products_new.add(nextProduct);
        }
        
        this.products.clear();
        this.products.addAll(products_new);
    }
    
    /**
     * Swaps the entry at repositoryIndex with the next one using the same copy-and-skip loop as
     * moveProductDown; out-of-range indices do nothing.
     */
    private void moveRepositoryDown(int repositoryIndex) {
        if (repositoryIndex < 0 || repositoryIndex >= this.repositories.size() - 1)
            return;
        
        List<String> repositories_new = new LinkedList<String>();
        
        for (int i = 0; i < this.repositories.size(); i++) {
            String nextRepository = this.repositories.get(i);
            if (i == repositoryIndex) {
                repositories_new.add(this.repositories.get(++i));
            }
            repositories_new.add(nextRepository);
        }
        
        this.repositories.clear();
        this.repositories.addAll(repositories_new);
    }
    
    /**
     * Inserts the product's entries in the form chosen by mode and expand state, at index or at
     * the end when index is negative, and returns the inserted entries; a product without an RTSC
     * adapter adds nothing and gets an empty list.
     */
    private List<String> repositories_add(ProductReference product, int index) {
        RTSCProduct rtscProduct = RTSCProduct.getAdapter(product.getProduct());
        if (rtscProduct == null)
            return Collections.emptyList();

        Set<IPath> productRepositories = rtscProduct.getPackageRepositoryLocations();
        
        // Drop listed repositories that resolve to one of the product's own repository locations.
        for (Iterator<String> iterator = this.repositories.iterator(); iterator.hasNext(); ) {
            String repository = iterator.next();
            String[] resolvedRepositories = resolveRepository(repository, false);
            // Only entries that resolve to exactly one path are compared; unresolved and
            // multi-path entries are kept.
            if (resolvedRepositories == null || resolvedRepositories.length != 1)
                continue;
            
            if (productRepositories.contains(Path.fromOSString(resolvedRepositories[0])))
                iterator.remove();
        }
        
        if (index < 0) {
            index = this.repositories.size();
        }
        else {
            // Clamped because entries may have just been dropped, so a remembered index can now
            // exceed the list size.
            index = Math.min(index, this.repositories.size());
        }
        List<String> contributedRepositories = getContributedRepositories(product);
        this.repositories.addAll(index, contributedRepositories);        
        return contributedRepositories;
    }
    
    /**
     * Removes every form of the product's entries, absolute and both portable variants, and
     * returns the first one's former index, or -1 when none was listed or the product has no RTSC
     * adapter; either value can go straight to repositories_add.
     */
    private int repositories_remove(ProductReference product) {
        RTSCProduct rtscProduct = RTSCProduct.getAdapter(product.getProduct());
        if (rtscProduct == null)
            return -1;
        
        int index = findFirstRepositoryIndex(product);
        this.repositories.removeAll(getContributedRepositories(product, true));
        return index;
    }
    
    /**
     * Central update after any product or repository edit: keeps excluded markers only for listed
     * entries and records each one's current index, keeps expand flags only for selected product
     * types, and sets xdcPath to the listed entries minus the excluded ones. Example: repositories
     * [A, B, C] with B excluded gives {B=1} and xdcPath [A, C].
     */
    private void onProductsOrRepositoriesChanged() {
        Map<String, Integer> inactiveRepositories_new = new LinkedHashMap<String, Integer>();
        for (String repository : this.repositories) {
            if (this.inactiveRepositories.containsKey(repository))
                inactiveRepositories_new.put(repository, this.repositories.indexOf(repository));
        }
        this.inactiveRepositories.clear();
        this.inactiveRepositories.putAll(inactiveRepositories_new);
        
        Set<String> expandedRepositories_new = new LinkedHashSet<String>();
        for (ProductReference product : this.products) {
            if (this.expandedRepositories.contains(product.typeId))
                expandedRepositories_new.add(product.typeId);
        }
        this.expandedRepositories.clear();
        this.expandedRepositories.addAll(expandedRepositories_new);
        
        this.xdcPath.clear();
        this.xdcPath.addAll(this.repositories);
        this.xdcPath.removeAll(this.inactiveRepositories.keySet());
        
        this.lstProducts.refresh();
        // Category nodes are re-expanded after the refresh, and button states are recomputed for
        // the new contents.
        this.lstProducts.setExpandedState(this.products, true);
        this.lstProducts.setExpandedState(this.repositories, true);
        this.updateButtonEnablement();

        setIsDirty(true);
    }
    
    /**
     * Rebuilds the displayed list from xdcPath, inserting each excluded entry back at its recorded
     * index in map order; this undoes the split made by onProductsOrRepositoriesChanged.
     */
    private void updateRepositories() {
        this.repositories.clear();
        this.repositories.addAll(this.xdcPath);
        
        for (Map.Entry<String, Integer> e : this.inactiveRepositories.entrySet()) {
            Integer index = e.getValue();
            // An index equal to the size is a valid append; only null or larger values are
            // replaced by the size.
            if (index == null || index > this.repositories.size())
                index = this.repositories.size();
            this.repositories.add(index, e.getKey());
        }
        
        this.lstProducts.refresh();
        this.lstProducts.setExpandedState(this.products, true);
        this.lstProducts.setExpandedState(this.repositories, true);
        this.updateButtonEnablement();
    }
    
    /**
     * Counts selected products and repositories, keeps the list index of the first of each, and
     * from these sets every button and picks a context product whose row and repository rows are
     * shaded.
     */
    private void updateButtonEnablement() {
        List<?> selectedElements = this.lstProducts.getStructuredSelection().toList();
        
        int numberOfProducts = 0;
        int numberOfRepositories = 0;
        
        int selectedProductIndex = -1;
        int selectedRepositoryIndex = -1;
        
        for (Object element : selectedElements) {
            if (element instanceof ProductReference) {
                ++numberOfProducts;
                if (selectedProductIndex == -1) {
                    selectedProductIndex = this.products.indexOf(element);
                }
            }
            else if (element instanceof String && this.repositories.contains(element)) {
                ++numberOfRepositories;
                if (selectedRepositoryIndex == -1) {
                    selectedRepositoryIndex = this.repositories.indexOf(element);
                }
            }
        }

        String selectedRepository = null;
        ProductReference contextProduct = null;
        // A context product exists only for a single selection: the product itself, or the owner
        // of a selected repository. The XDCtools entry has index -1 in products, so it never
        // becomes the context product.
        if (selectedElements.size() == 1 && numberOfProducts == 1 && selectedProductIndex != -1) {
            contextProduct = this.products.get(selectedProductIndex);
        }
        else if (selectedElements.size() == 1 && numberOfRepositories == 1) {
            selectedRepository = this.repositories.get(selectedRepositoryIndex);
            contextProduct = this.findOwnerProduct(selectedRepository);
        }
        
        this.btnEdit.setEnabled(selectedElements.size() == 1 && (numberOfProducts == 1 || numberOfRepositories == 1));
        this.btnDetails.setEnabled(selectedElements.size() == 1 && numberOfProducts == 1);
        // Remove needs every selected item to be a product or a repository, so a selected category
        // node disables it, and the XDCtools entry is removable only in preferences.
        this.btnRemove.setEnabled(selectedElements.size() > 0 && (!selectedElements.contains(this.xdctoolsProduct) || this.mode == Mode.PREFERENCES) && numberOfProducts + numberOfRepositories == selectedElements.size());
        // Up and Down need one selected item other than XDCtools that has a neighbour in that
        // direction within its own list.
        this.btnUp.setEnabled(selectedElements.size() == 1 && selectedElements.get(0) != this.xdctoolsProduct && (numberOfProducts == 1 && selectedProductIndex > 0 || numberOfRepositories == 1 && selectedRepositoryIndex > 0));
        this.btnDown.setEnabled(selectedElements.size() == 1 && selectedElements.get(0) != this.xdctoolsProduct && (numberOfProducts == 1 && selectedProductIndex < this.products.size() - 1 || numberOfRepositories == 1 && selectedRepositoryIndex < this.repositories.size() - 1));
        
        this.btnExclude.setEnabled(selectedElements.size() > 0 && numberOfRepositories == selectedElements.size());
        // Exclude shows pressed only when every selected item is already excluded.
        this.btnExclude.setSelection(selectedElements.size() > 0 && this.inactiveRepositories.keySet().containsAll(selectedElements));
        
        if (this.btnExpand != null) {
            // Expand starts disabled and is enabled only for a single repository whose owner has a
            // repo macro name; it shows pressed unless the entry, after unquoting, equals the
            // macro reference built from that name, which is the collapsed form.
            this.btnExpand.setEnabled(false);
            this.btnExpand.setSelection(false);
            
            if (selectedRepository != null && contextProduct != null) {
                RTSCProduct rtscProduct = RTSCProduct.getAdapter(contextProduct.getProduct());
                if (rtscProduct != null) {
                    boolean isExpanded = false;
                    String repoMacroName = rtscProduct.getRepoMacroName();
                    if (repoMacroName != null) {
                        isExpanded = !CTIProjectCoreUtils.unquote(selectedRepository).equals(CTIProjectCoreUtils.createMacroRef(repoMacroName));
                        this.btnExpand.setEnabled(true);
                        this.btnExpand.setSelection(isExpanded);
                    }
                }
            }
        }
        
        for (String repository : this.repositories) {
            // testFindItem gives the existing tree item for an element or null; only items found
            // are shaded or cleared.
            TreeItem item = (TreeItem)this.lstProducts.testFindItem(repository);
            if (item != null) {
                if (contextProduct != null && findOwnerProduct(repository) == contextProduct) {
                    item.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
                }
                else {
                    item.setBackground(null);
                }
            }
        }
        for (ProductReference product : this.products) {
            TreeItem item = (TreeItem)this.lstProducts.testFindItem(product);
            if (item != null) {
                if (contextProduct != null && product == contextProduct) {
                    item.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
                }
                else {
                    item.setBackground(null);
                }
            }
        }
    }
    
    /**
     * Runs before initialization only while initializing. Non-empty field text always wins over
     * the stored target; the server's target is used only when nothing was entered or with
     * forceReload, which preferences never honour. Example: empty field and server result X puts X
     * in the field; field text Y without forceReload keeps Y.
     */
    private void updateTarget(boolean forceReload) {
        if (!this.isInitializing && !this.isInitialized)
            return;

        if (this.mode == Mode.PREFERENCES)
            forceReload = false;

        if (!this.isInitializing)
            this.target = null;
        
        // isInitializing is raised so writing the text does not re-enter the modify listener, then
        // restored to its earlier value.
        boolean isInitializing_old = this.isInitializing;
        this.isInitializing = true;
        
        String previousTarget = this.txtTarget.getText();
        if (!previousTarget.isEmpty())
            this.target = previousTarget;
        
        try {
            // The verified target depends on the XDCtools version, the selected products and the
            // project attributes.
            String verifiedTarget = this.rtscServer.getTarget(getSelectedXDCVersion(), getSelectedProducts(), this.context);
            this.targetWarning = null;
            if (verifiedTarget != null) {
                if (this.target == null || forceReload) {
                    this.target = verifiedTarget;
                    this.targetWarning = null;
                }
            }
        }
        finally {
            // The text is written only when it differs, avoiding a redundant modify event.
            if (this.target != null && !this.target.equals(previousTarget)) {
                this.txtTarget.setText(this.target);
            }
            this.isInitializing = isInitializing_old;
        }
        
        this.refresh();
    }
    
    /**
     * Keeps the typed or selected platform and its raw value; unlike updateTarget it never queries
     * the server. With forceReload it cuts the combo down to one blank item, restores the text and
     * marks the list stale, so real choices load on next focus.
     */
    private void updatePlatform(boolean forceReload) {
        if (!this.isInitializing && !this.isInitialized)
            return;
        
        if (!this.isInitializing) {
            this.platform_raw = this.platform = null;
        }
        
        boolean isInitializing_old = this.isInitializing;
        this.isInitializing = true;
        
        String previousPlatform = this.cboPlatform.getText();
        if (!previousPlatform.isEmpty()) {
            this.platform = previousPlatform;
            this.platform_raw = (String) this.cboPlatform.getData(previousPlatform);
        }
        
        try {
            this.platformWarning = null;
            if (forceReload) {
                this.platforms = null;
                this.shouldReloadPlatforms = true;
                this.cboPlatform.removeAll();
                this.cboPlatform.setVisibleItemCount(0);
                this.cboPlatform.add(EMPTY);
                this.cboPlatform.setText(previousPlatform);
            }
        }
        finally {
            if (this.platform != null && !this.platform.equals(previousPlatform)) {
                this.cboPlatform.setText(this.platform);
                this.cboPlatform.setData(this.platform, this.platform_raw);
            }
            this.isInitializing = isInitializing_old;
        }
        
        this.refresh();
    }
    
    /**
     * Does nothing in preferences, where no build-profile combo exists. With forceReload it fills
     * the combo from the server for the selected XDCtools location and target, then restores the
     * previous text; otherwise it only writes back the stored profile if it differs.
     */
    private void updateBuildProfile(boolean forceReload) {
        if (this.mode == Mode.PREFERENCES)
            return;

        if (!this.isInitializing && !this.isInitialized)
            return;
        
        if (!this.isInitializing) {
            this.buildProfile = null;
        }
        
        boolean isInitializing_old = this.isInitializing;
        this.isInitializing = true;
        
        String previousBuildProfile = this.cboBuildProfile.getText();
        if (previousBuildProfile.length() != 0)
            this.buildProfile = previousBuildProfile;
        
        try {
            if (forceReload) {
                this.cboBuildProfile.removeAll();
                
                List<String> buildProfiles = this.rtscServer.getBuildProfiles(getSelectedXDCToolLocation(), getSelectedTarget(), this.context);
                for (String buildProfile : buildProfiles) {
                    this.cboBuildProfile.add(buildProfile);
                }
                this.cboBuildProfile.setVisibleItemCount(CommonUIUtil.computeListHeight(buildProfiles.size()));
                this.cboBuildProfile.setText(previousBuildProfile);
            }
        }
        finally {
            if (this.buildProfile != null && !this.buildProfile.equals(previousBuildProfile))
                this.cboBuildProfile.setText(this.buildProfile);
            this.isInitializing = isInitializing_old;
        }
        
        this.refresh();
    }
    
    /**
     * Clears the stale flag before checking prerequisites, so with no XDCtools location or a blank
     * target the list stays as it is until the next forced update. The query runs forked under a
     * progress dialog that cannot be cancelled; failures are logged and any result is applied
     * afterwards.
     */
    private void reloadPlatforms() {
        if (!this.shouldReloadPlatforms)
            return;
        this.shouldReloadPlatforms = false;
        
        final IPath xdcToolLocation = getSelectedXDCToolLocation();
        if (xdcToolLocation == null)
            return;

        final String target = getSelectedTarget();
        if (target.trim().length() == 0)
            return;

        final List<IPath> xdcPath = resolveSelectedXDCPath();

        try {
            new ProgressMonitorDialog(this.pageSite.getShell()).run(true, false, new IRunnableWithProgress() {
                @Override public void run(IProgressMonitor monitor) {
                    // Runs on the forked thread and only stores the map;
                    // onPlatformsReloadCompleted applies it after run returns.
                    RTSCSettingsPage.this.platforms = RTSCSettingsPage.this.rtscServer.getPlatforms(xdcToolLocation, target, xdcPath, RTSCSettingsPage.this.context, monitor);
                }
            });
        }
        catch (Exception x) {
            RTSCProjectUIPlugin.log(null, x);
        }
        
        onPlatformsReloadCompleted();
    }

    /**
     * Does nothing without a result. Fills the combo with display names, each keeping its raw name
     * as widget data under the display name, sizes the drop-down to the list and restores the
     * current platform text.
     */
    private void onPlatformsReloadCompleted() {
        if (this.platforms == null)
            return;
        
        boolean isInitializing_old = this.isInitializing;
        this.isInitializing = true;
        
        try {
            this.cboPlatform.removeAll();
            for (Map.Entry<String, String> e : this.platforms.entrySet()) {
                String rawPlatform = e.getKey();
                String platform = e.getValue();
                this.cboPlatform.add(platform);
                this.cboPlatform.setData(platform, rawPlatform);
            }
            this.cboPlatform.setVisibleItemCount(CommonUIUtil.computeListHeight(this.platforms.size()));
        }
        finally {
            if (this.platform != null) {
                this.cboPlatform.setText(this.platform);
            }
            this.isInitializing = isInitializing_old;
        }
        
        this.refresh();
    }
    
    /**
     * Skipped while initializing, so bulk updates make the site refresh once, at the end.
     */
    private void refresh() {
        if (this.isInitializing)
            return;
        this.pageSite.refreshSite();
    }
    
    @Override
    public boolean isPageDirty() {
        return this.isDirty;
    }

    /**
     * Needs an XDCtools version that is neither null nor Version.ZERO and a non-blank target and
     * platform, plus a build profile outside preferences; before initialization the fields are
     * checked, afterwards the widget texts.
     */
    @Override
    public boolean isPageComplete() {
        if (getSelectedXDCVersion() == null || getSelectedXDCVersion() == Version.ZERO)
            return false;
        
        String target = this.target;
        String platform = this.platform;
        String buildProfile = this.buildProfile;
        if (this.isInitialized) {
            target = this.txtTarget.getText();
            platform = this.cboPlatform.getText();
            // The build profile combo only exists outside of the preferences page.
            buildProfile = (this.cboBuildProfile != null) ? this.cboBuildProfile.getText() : null;
        }
        
        if (target == null || target.trim().length() == 0) {
            return false;
        }
        if (platform == null || platform.trim().length() == 0) {
            return false;
        }
        if (this.mode != Mode.PREFERENCES && (buildProfile == null || buildProfile.trim().length() == 0)) {
            return false;
        }
        return true;
    }
    
    /**
     * When the platform is blank and its list has not been loaded yet after a change, the user is
     * asked to select one instead of being told none exist. The target message depends on whether
     * the XDCtools version is older than 3.30; none selected (PREFERENCES) counts as 3.30 or later.
     */
    @Override
    public String getErrorMessage() {
        // Checks run in order and only the first failure is reported: no tools, then target, then
        // platform, then build profile.
        if (XDCToolDiscoveryManager.getToolVersions().isEmpty())
            return XDCCoreMessages.configurationPropertiesPage_error_noTools;
        if (this.txtTarget.getText().trim().length() == 0) {
            Version xdcVersion = getSelectedXDCVersion();
            if (xdcVersion != null && xdcVersion.isOlderThan(Version.parse("3.30"))) //$NON-NLS-1$
                return XDCCoreMessages.configurationPropertiesPage_error_noTarget;
            else
                return XDCCoreMessages.configurationPropertiesPage_error_noTarget__3_30;
        }
        if (this.cboPlatform.getText().trim().length() == 0) {
            if (this.shouldReloadPlatforms && this.isDirty)
                return XDCCoreMessages.configurationPropertiesPage_error_selectPlatform;
            else
                return XDCCoreMessages.configurationPropertiesPage_error_noPlatform;
        }
        if (this.mode != Mode.PREFERENCES && this.cboBuildProfile.getText().trim().length() == 0)
            return XDCCoreMessages.configurationPropertiesPage_error_selectBuildProfile;
        return null;
    }
    
    /**
     * From XDCtools 3.30 on, or with none selected (PREFERENCES), warns when no selected product
     * supplies platforms. The XDCtools entry is not part of getSelectedProducts.
     */
    @Override
    public String getWarningMessage() {
        // Warnings stored by the last updates are reported ahead of the platform-supplier check.
        if (this.targetWarning != null)
            return this.targetWarning;
        
        if (this.platformWarning != null)
            return this.platformWarning;

        Version xdcVersion = getSelectedXDCVersion();
        if (xdcVersion != null && xdcVersion.isOlderThan(Version.parse("3.30"))) //$NON-NLS-1$
            return null;
        
        boolean platformSupplierFound = false;
        for (ProductReference productRef : getSelectedProducts()) {
            RTSCProduct rtscProduct = RTSCProduct.getAdapter(productRef.getProduct());
            if (rtscProduct != null && rtscProduct.containsPlatforms()) {
                platformSupplierFound = true;
                break;
            }
        }
        if (!platformSupplierFound)
            return RTSCProjectUIMessages.rtscSettingsPage_msg_noPlatformsSupplied;
        
        return null;
    }

    /**
     * Showing the page re-synchronizes it with the site's project attributes; hiding it does
     * nothing.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible)
            synchronize();
    }

    /**
     * Reloads the page when the site's project attributes differ from those last used: the target
     * is recomputed, the platform is reset on a device change, and the whole page is reinitialized
     * with forceReload. Without attributes nothing happens; unchanged attributes only refresh.
     */
    @Override
    public void synchronize() {
        ProjectAttributes context = this.pageSite.getProjectAttributes();
        if (context == null)
            return;
        
        if (!context.equals(this.context)) {
            ProjectAttributes oldContext = this.context;
            this.context = context;
            
            this.target = this.rtscServer.getTarget(getSelectedXDCVersion(), getSelectedProducts(), this.context);
            
            // A missing old context counts as a device change. The new default platform then
            // replaces the current one; with no new default, the platform is cleared only if it
            // still equals the old default, so a user's own choice survives.
            boolean hasDeviceChanged = oldContext == null || !oldContext.deviceId.equals(this.context.deviceId);
            String oldDefaultPlatform = this.rtscServer.getPlatform(oldContext);
            String newDefaultPlatform = this.rtscServer.getPlatform(this.context);
            
            if (hasDeviceChanged) {
                if (newDefaultPlatform != null) {
                    this.platform = this.platform_raw = newDefaultPlatform;
                    this.cboPlatform.setData(this.platform, this.platform_raw);
                    this.cboPlatform.setText(this.platform);
                }
                else if (oldDefaultPlatform != null && oldDefaultPlatform.equals(getSelectedPlatform(true))) {
                    this.platform_raw = this.platform = null;
                    this.cboPlatform.setText(EMPTY);
                }
            }
            
            String rawSelectedPlatform = getSelectedPlatform(false);
            // A raw platform holding a dollar-delimited token without whitespace, such as $NAME$,
            // is re-resolved against the new context and shown resolved, with the raw string kept
            // as widget data.
            if (rawSelectedPlatform != null && rawSelectedPlatform.matches(".*\\$[^\\s]+\\$.*")) {  // TODO: replace with a regex constant //$NON-NLS-1$
                this.platform = this.context.resolveMacros(rawSelectedPlatform);
                this.cboPlatform.setText(this.platform);
                this.cboPlatform.setData(this.platform, rawSelectedPlatform);
            }
            
            initializeControls(true);
        }
        
        this.refresh();
    }

    /**
     * Ignored while initializing. Only true is passed on to the site, which is also asked to
     * refresh; false just updates the local flag.
     */
    private void setIsDirty(boolean isDirty) {
        if (this.isInitializing)
            return;
        
        this.isDirty = isDirty;
        if (this.isDirty) {
            refresh();
            this.pageSite.setIsDirty(this.isDirty);
        }
    }
    
    /**
     * Falls back to the highest installed XDCtools version when none is chosen, except in
     * preferences, where null means no explicit choice.
     */
    public Version getSelectedXDCVersion() {
        if (this.xdctoolsProduct != null) {
            return this.xdctoolsProduct.version;
        }
        else if (this.mode != Mode.PREFERENCES) {
            return XDCToolDiscoveryManager.getHighestAvailableVersion();
        }
        else {
            return null;
        }
    }
    
    /**
     * Null selects the highest available version. The reference is replaced at once; the
     * repository list is rebuilt only once controls are initializing or initialized.
     */
    public void setSelectedXDCVersion(Version xdcVersion) {
        if (xdcVersion == null)
            xdcVersion = XDCToolDiscoveryManager.getHighestAvailableVersion();
        
        this.xdctoolsProduct = new ProductReference("com.ti.rtsc.XDCtools", xdcVersion); //$NON-NLS-1$
        
        if (!this.isInitializing && !this.isInitialized)
            return;
        
        updateRepositories();
    }
    
    /**
     * Before initialization the stored field is the value; afterwards the text field is.
     */
    public String getSelectedTarget() {
        if (!this.isInitializing && !this.isInitialized)
            return this.target;
        
        return this.txtTarget.getText();
    }
    
    public void setSelectedTarget(String target) {
        this.target = target;
        
        if (!this.isInitializing && !this.isInitialized)
            return;

        this.txtTarget.setText((target != null) ? target : EMPTY);
    }
    
    public String getSelectedPlatform() {
        return getSelectedPlatform(true);
    }
    
    /**
     * With false, returns the raw platform stored as widget data under the current text, which is
     * null for text typed by hand.
     */
    public String getSelectedPlatform(boolean returnExpandedValue) {
        if (!this.isInitializing && !this.isInitialized)
            return returnExpandedValue ? this.platform : this.platform_raw;
        
        return returnExpandedValue ? this.cboPlatform.getText() : (String) this.cboPlatform.getData(this.cboPlatform.getText()); 
    }
    
    /**
     * Stores both forms and, once controls exist, shows the display form with the raw form
     * attached to it.
     */
    public void setSelectedPlatform(String platform, String rawPlatform) {
        this.platform = platform;
        this.platform_raw = rawPlatform;
        
        if (!this.isInitializing && !this.isInitialized)
            return;

        String displayString = (platform != null) ? platform : EMPTY;
        this.cboPlatform.setText(displayString);
        this.cboPlatform.setData(displayString, rawPlatform);
    }
    
    public String getSelectedBuildProfile() {
        // Always null in preferences, which has no build profile.
        if (this.mode == Mode.PREFERENCES)
            return null;
        
        if (!this.isInitializing && !this.isInitialized)
            return this.buildProfile;
        
        return this.cboBuildProfile.getText();
    }
    
    public void setSelectedBuildProfile(String buildProfile) {
        if (this.mode == Mode.PREFERENCES)
            return;
        
        this.buildProfile = buildProfile;
        
        if (!this.isInitializing && !this.isInitialized)
            return;
        
        this.cboBuildProfile.setText((buildProfile != null) ? buildProfile : EMPTY);
    }

    public Set<ProductReference> getSelectedProducts() {
        // Read-only ordered copy of the products, without the XDCtools entry.
        return Collections.unmodifiableSet(new LinkedHashSet<ProductReference>(this.products));
    }

    public void setSelectedProducts(Collection<ProductReference> products) {
        // Passing the page's own list skips the copy; either way the repository list is rebuilt
        // once controls are live.
        if (products != this.products) {
            this.products.clear();
            this.products.addAll(products);
        }
        
        if (!this.isInitializing && !this.isInitialized)
            return;
        
        updateRepositories();
    }
    
    public List<String> getSelectedXDCPath() {
        // Read-only view of the live list, so later edits on the page show through it.
        return Collections.unmodifiableList(this.xdcPath);
    }
    
    public void setSelectedXDCPath(List<String> xdcPath) {
        // A null list clears the path.
        if (xdcPath != this.xdcPath) {
            this.xdcPath.clear();
            if (xdcPath != null)
                this.xdcPath.addAll(xdcPath);
        }
        
        if (!this.isInitializing && !this.isInitialized)
            return;
        
        updateRepositories();
    }
    
    public Map<String, Integer> getInactiveRepositories() {
        return Collections.unmodifiableMap(this.inactiveRepositories);
    }
    
    /**
     * Null indices in the map mean the entry is appended when the list is rebuilt.
     */
    public void setInactiveRepositories(Map<String, Integer> repositories) {
        if (repositories != this.inactiveRepositories) {
            this.inactiveRepositories.clear();
            this.inactiveRepositories.putAll(repositories);
        }
        
        if (!this.isInitializing && !this.isInitialized)
            return;

        updateRepositories();
    }
    
    /**
     * Returns only type IDs of currently selected products, in stored order, as a new set the
     * caller may change.
     */
    public Set<String> getExpandedRepositories() {
        Set<String> productTypeIds_expanded = new LinkedHashSet<String>(this.expandedRepositories);

        Set<String> productTypeIds_selected = new HashSet<String>();
        for (ProductReference product : this.products) {
            productTypeIds_selected.add(product.typeId);
        }
        productTypeIds_expanded.retainAll(productTypeIds_selected);
        
        return productTypeIds_expanded;
    }
    
    /**
     * Takes effect the next time repositories are inserted; nothing is rebuilt here.
     */
    public void setExpandedRepositories(Set<String> productTypeIds) {
        this.expandedRepositories.clear();
        this.expandedRepositories.addAll(productTypeIds);
    }
    
    /**
     * Type and object go straight to the build macro provider in resolveRepository; a null context
     * is rejected.
     */
    public void setMacroContext(int contextType, Object context) {
        if (context == null) {
            throw new IllegalArgumentException("Macro context argument is null!"); //$NON-NLS-1$
        }
        this.macroContextType = contextType;
        this.macroContext = context;
    }
    
    /**
     * Null when no installed XDCtools matches the selected version.
     */
    public IPath getSelectedXDCToolLocation() {
        RTSCProductDescriptor xdcProduct = XDCToolDiscoveryManager.getTool(getSelectedXDCVersion());
        if (xdcProduct == null)
            return null;
        return xdcProduct.getLocation();
    }
    
    /**
     * Resolves each active entry with the directory check, skips entries that fail, and drops
     * duplicate paths while keeping first-seen order; the result is what the platform query
     * receives.
     */
    private List<IPath> resolveSelectedXDCPath() {
        Set<IPath> repositories = new LinkedHashSet<IPath>();
        for (String repository : getSelectedXDCPath()) {
            String[] resolvedRepositories = resolveRepository(repository, true);
            if (resolvedRepositories != null) {
                for (String resolvedRepository : resolvedRepositories) {
                    repositories.add(Path.fromOSString(resolvedRepository));
                }
            }
        }
        return new LinkedList<IPath>(repositories);
    }

    /**
     * Returns resolved paths or null. Wizard and preferences return the entry unchanged without
     * checks. In properties mode the entry is expanded as a comma-space separated list; an empty
     * result, a macro error or, with ensureDirectoryExists, any path that is not an existing
     * directory gives null.
     */
    private String[] resolveRepository(String repository, boolean ensureDirectoryExists) {
        if (this.mode == Mode.WIZARD)
            return new String[] { repository };
        
        if (this.mode == Mode.PREFERENCES)
            return new String[] { repository };
        
        try {
            String[] resolvedRepositories = ManagedBuildManager.getBuildMacroProvider().resolveStringListValue(repository, null, COMMA, this.macroContextType, this.macroContext);
            if (resolvedRepositories == null || resolvedRepositories.length == 0)
                return null;
            
            if (ensureDirectoryExists) {
                for (String resolvedRepository : resolvedRepositories) {
                    if (!new File(resolvedRepository).isDirectory())
                        return null;
                }
            }
            
            return resolvedRepositories;
        }
        catch (BuildMacroException x) {
            return null;
        }
    }
    
    private List<String> getContributedRepositories(ProductReference product) {
        return getContributedRepositories(product, false);
    }
    
    /**
     * Gives a product's entries in one of three forms: every variation, meaning absolute locations
     * plus both portable variants, for matching and removal; absolute locations in preferences;
     * otherwise the portable variant chosen by whether the product's type is in
     * expandedRepositories.
     */
    private List<String> getContributedRepositories(ProductReference product, boolean includeAllVariations) {
        RTSCProduct rtscProduct = RTSCProduct.getAdapter(product.getProduct());
        if (rtscProduct == null)
            return Collections.emptyList();
        
        List<String> productRepositories = new LinkedList<String>();
        if (includeAllVariations) {
            for (IPath r : rtscProduct.getPackageRepositoryLocations()) {
                productRepositories.add(r.toString());
            }
            productRepositories.addAll(rtscProduct.getPortablePackageRepositoryLocations(true));
            productRepositories.addAll(rtscProduct.getPortablePackageRepositoryLocations(false));
            
            return productRepositories;
        }
        else if (this.mode == Mode.PREFERENCES) {
            for (IPath r : rtscProduct.getPackageRepositoryLocations()) {
                productRepositories.add(r.toString());
            }
            return productRepositories;
        }
        else {
            productRepositories.addAll(rtscProduct.getPortablePackageRepositoryLocations(this.expandedRepositories.contains(product.typeId)));
            return productRepositories;
        }
    }
    
    /**
     * Index of the first listed entry matching any form of the product's repositories, or -1.
     */
    private int findFirstRepositoryIndex(ProductReference product) {
        List<String> productRepositories = getContributedRepositories(product, true);
        for (int i = 0; i < this.repositories.size(); i++) {
            if (productRepositories.contains(this.repositories.get(i)))
                return i;
        }
        return -1;
    }
    
    /**
     * Strips quotes, then returns the first product in list order that contributes the entry in
     * any form; the XDCtools entry is never searched, so its repositories have no owner here.
     */
    private ProductReference findOwnerProduct(String repository) {
        repository = CTIProjectCoreUtils.unquote(repository);
        
        for (ProductReference product : this.products) {
            if (getContributedRepositories(product, true).contains(repository))
                return product;
        }
        return null;
    }
}
