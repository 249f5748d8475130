/*
 * Holds an app's settings (company data, languages, colours, contact details, categories,
 * interface types and stream stations) in public final fields, filled in by the nested Builder.
 * The Builder starts every field with a default and mostly ignores null input; build() passes the
 * Builder to the private constructor, which copies each value across. While copying, the
 * constructor walks the category tree depth-first to fill two lookup maps. Because tipoInterfaz
 * resets the menu and notification types, any explicit call to those four setters must come after
 * it. categoryTree must be called before build(), since the constructor reads the tree's root.
 */
package net.bridario.core.v2.config;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.bridario.core.v1.commons.streaming.StreamStation;
import net.bridario.core.v2.model.Categoria;

import unnamed.Tree;

/**
 * Instances are built only through Builder.build(), because the constructor is private.
 */
public class Configuration {

    /**
     * Log tag used when categoryTree receives null.
     */
    public static final String TAG = "Configuration";

    public final String caption;
    public final int idAdvertiser;
    public final int idApplication;
    public final String bundleName;
    public final String marketName;
    public final String nombreEmpresa;
    public final String logoEmpresa;
    public final String webEmpresa;
    public final String type_bg;
    public final String versionBg;
    public final String ralnevanKey;
    public final String appIdIos;
    public final String version;
    public final boolean registerWizard;
    public final long expirationDate;
    public final int idBannerCategory;
    public final boolean showMainBanner;
    public final boolean geoAlerts;
    public final boolean loyalty;
    public final boolean shop;
    public final String shoptype;
    public final String appLang;
    public final String contentLang;
    public final String mainColorHEX;
    public final String hoverColorHEX;
    public final String foregroundHEX;
    public final String title;
    public final String description;
    public final String phone;
    public final String locationLatitude;
    public final String locationLongitude;
    public final String address;
    public final String email;
    public final String webpage;
    public final String facebook;
    public final String twitter;
    public final String instagram;
    public final String linkedin;
    /**
     * The root node acts as a container: only its descendants are indexed into the two maps below,
     * never the root's own data.
     */
    public final Tree<Categoria> catTree;
    /**
     * Keyed by Categoria.id across the whole tree; if two nodes share an id, the one visited later
     * in the depth-first walk replaces the earlier one.
     */
    public final Map<Integer, Categoria> categoryMapById;
    /**
     * Maps the Integer stored under "idCategory" in a category's extraData to that category's own
     * id, filled only for categories whose type is push, calendar or gallery.
     */
    public final Map<Integer, Integer> categoryIdMapFormPushId;
    public final int tipoInterfaz;
    public final int tipoMenuPrincipal;
    public final int tipoListaNotificaciones;
    public final int tipoItemListaNotificaciones;
    public final int tipoDetalleNotificaciones;
    /**
     * Stays null unless Builder.onlyOneStreamStation was called.
     */
    public final StreamStation onlyOneStreamStation;
    /**
     * Station label to station URL; this is the Builder's own map object, not a copy.
     */
    public final HashMap<String, String> hashMapLabelStreamStationsUrl;
    /**
     * This is the Builder's own set object, not a copy.
     */
    public final Set<String> pushIdCategoriesToList;

    private Configuration(Configuration.Builder builder) {
        // Datos de la empresa y de la app
        caption = builder.caption;
        idAdvertiser = builder.idAdvertiser;
        idApplication = builder.idApplication;
        bundleName = builder.bundleName;
        marketName = builder.marketName;
        nombreEmpresa = builder.nombreEmpresa;
        logoEmpresa = builder.logoEmpresa;
        webEmpresa = builder.webEmpresa;
        type_bg = builder.type_bg;
        versionBg = builder.versionBg;
        ralnevanKey = builder.ralnevanKey;
        appIdIos = builder.appIdIos;
        version = builder.version;
        registerWizard = builder.registerWizard;
        expirationDate = builder.expirationDate;
        idBannerCategory = builder.idBannerCategory;
        showMainBanner = builder.showMainBanner;
        // Geoalertas
        geoAlerts = builder.geoAlerts;
        // Fidelización
        loyalty = builder.loyalty;
        shop = builder.shop;
        shoptype = builder.shoptype;
        // Idiomas
        appLang = builder.appLang;
        contentLang = builder.contentLang;
        // Colores HexRGB
        mainColorHEX = builder.mainColorHEX;
        hoverColorHEX = builder.hoverColorHEX;
        foregroundHEX = builder.foregroundHEX;
        // Datos de contacto
        title = builder.title;
        description = builder.description;
        phone = builder.phone;
        locationLatitude = builder.locationLatitude;
        locationLongitude = builder.locationLongitude;
        address = builder.address;
        email = builder.email;
        webpage = builder.webpage;
        facebook = builder.facebook;
        twitter = builder.twitter;
        instagram = builder.instagram;
        linkedin = builder.linkedin;
        // Categorías
        catTree = builder.catTree;
        // Both maps must exist before the loop below, because the recursive helper writes into
        // them.
        categoryMapById = new HashMap<>();
        categoryIdMapFormPushId = new HashMap<>();
        // Starts from the root's children, so the root's Categoria is never put in either map.
        for (Tree.TreeNode<Categoria> childNode: catTree.getRoot().getChildren())
            addCategoryToMapByIdRecursively(childNode);
        // Tipo interfaz
        tipoInterfaz = builder.tipoInterfaz;
        tipoMenuPrincipal = builder.tipoMenuPrincipal;
        tipoListaNotificaciones = builder.tipoListaNotificaciones;
        tipoItemListaNotificaciones = builder.tipoItemListaNotificaciones;
        tipoDetalleNotificaciones = builder.tipoDetalleNotificaciones;
        onlyOneStreamStation = builder.onlyOneStreamStation;
        // Both this map and the set below are assigned by reference, so later calls on the same
        // Builder also change this Configuration, and two configurations built from one Builder
        // share them.
        hashMapLabelStreamStationsUrl = builder.hashMaplabelStreamStationUrl;
        pushIdCategoriesToList = builder.pushIdCategoriesToList;
    }

    /**
     * Pre-order walk: it records the node, then recurses into each child, so the recursion depth
     * equals the tree depth. Example: root → A(id 3, type "push", idCategory 17) → B(id 5, type
     * "news") leaves categoryMapById as {3: A, 5: B} and categoryIdMapFormPushId as {17: 3}.
     */
    private void addCategoryToMapByIdRecursively(Tree.TreeNode<Categoria> treeNode) {
        categoryMapById.put(treeNode.getData().id, treeNode.getData());
        if (
                "push".equals(treeNode.getData().type) ||
                "calendar".equals(treeNode.getData().type) ||
                "gallery".equals(treeNode.getData().type)
        )
            categoryIdMapFormPushId.put((Integer) treeNode.getData().extraData.get("idCategory"), treeNode.getData().id);
        for (Tree.TreeNode<Categoria> childNode: treeNode.getChildren())
            addCategoryToMapByIdRecursively(childNode);
    }

    /**
     * Defaults: strings are empty, numeric ids and expirationDate are 0, flags are false, all five
     * interface types are 1, the station is null, and the station map and push-id set start empty.
     */
    public static class Builder {

        private String caption = "";
        private int idAdvertiser = 0;
        private int idApplication = 0;
        private String bundleName = "";
        private String marketName = "";
        private String ralnevanKey = "";
        private String appIdIos = "";
        private String version = "";
        private String nombreEmpresa = "";
        private String logoEmpresa = "";
        private String webEmpresa = "";
        private String type_bg = "";
        private String versionBg = "";
        private boolean registerWizard = false;
        private long expirationDate = 0;
        private int idBannerCategory = 0;
        private boolean showMainBanner = false;
        private boolean geoAlerts = false;
        private boolean loyalty = false;
        private boolean shop = false;
        private String shoptype = "";
        private String appLang = "";
        private String contentLang = "";
        private String mainColorHEX = "";
        private String hoverColorHEX = "";
        private String foregroundHEX = "";
        private String title = "";
        private String description = "";
        private String phone = "";
        private String locationLatitude = "";
        private String locationLongitude = "";
        private String address = "";
        private String email = "";
        private String webpage = "";
        private String facebook = "";
        private String twitter = "";
        private String instagram = "";
        private String linkedin = "";
        /**
         * Has no default and stays null until categoryTree is called, which build() needs.
         */
        private Tree<Categoria> catTree;
        private int tipoInterfaz = 1;
        private int tipoMenuPrincipal = 1;
        private int tipoListaNotificaciones = 1;
        private int tipoItemListaNotificaciones = 1;
        private int tipoDetalleNotificaciones = 1;
        private StreamStation onlyOneStreamStation = null;
        /**
         * Filled by addHashMapStreamStations and handed to Configuration as is.
         */
        private HashMap<String, String> hashMaplabelStreamStationUrl = new HashMap<>();
        private Set<String> pushIdCategoriesToList = new HashSet<>();

        /**
         * tipoInterfaz(1) sets the four derived types to 1, the same values as their initializers,
         * so a fresh Builder is already consistent.
         */
        public Builder() {
            this.tipoInterfaz(1);
        }

        /**
         * A null argument leaves the current value in place; the other String and boxed setters
         * follow the same rule, so null can never replace a default.
         */
        public Builder caption(String caption) {
            if (caption != null) {
                this.caption = caption;
            }
            return this;
        }

        public Builder idAdvertiser(Integer idAdvertiser) {
            if (idAdvertiser != null) {
                this.idAdvertiser = idAdvertiser;
            }
            return this;
        }

        public Builder idApplication(Integer idApplication) {
            if (idApplication != null) {
                this.idApplication = idApplication;
            }
            return this;
        }

        public Builder bundleName(String bundleName) {
            if (bundleName != null) {
                this.bundleName = bundleName;
            }
            return this;
        }

        public Builder marketName(String marketName) {
            if (marketName != null) {
                this.marketName = marketName;
            }
            return this;
        }

        public Builder ralnevanKey(String ralnevanKey) {
            if (ralnevanKey != null) {
                this.ralnevanKey = ralnevanKey;
            }
            return this;
        }

        public Builder appIdIos(String appIdIos) {
            if (appIdIos != null) {
                this.appIdIos = appIdIos;
            }
            return this;
        }

        public Builder version(String value) {
            if (value != null) {
                version = value;
            }
            return this;
        }

        public Builder nombreEmpresa(String nombreEmpresa) {
            if (nombreEmpresa != null) {
                this.nombreEmpresa = nombreEmpresa;
            }
            return this;
        }

        public Builder logoEmpresa(String logoEmpresa) {
            if (logoEmpresa != null) {
                this.logoEmpresa = logoEmpresa;
            }
            return this;
        }

        public Builder webEmpresa(String webEmpresa) {
            if (webEmpresa != null) {
                this.webEmpresa = webEmpresa;
            }
            return this;
        }

        public Builder type_bg(String type_bg) {
            if (type_bg != null) {
                this.type_bg = type_bg;
            }
            return this;
        }

        public Builder versionBg(String versionBg) {
            if (versionBg != null) {
                this.versionBg = versionBg;
            }
            return this;
        }

        /**
         * Takes a boxed Boolean so that null can mean "not given" and keep the false default.
         */
        public Builder registerWizard(Boolean value) {
            if (value != null) {
                registerWizard = value;
            }
            return this;
        }

        /**
         * Boxed for the same null-skipping rule; the value is stored as given, with no unit
         * conversion.
         */
        public Builder expirationDate(Long value) {
            if (value != null) {
                expirationDate = value;
            }
            return this;
        }

        /**
         * Takes a primitive int, so 0 serves as "not given": once a non-zero id is set, it cannot
         * be reset to 0.
         */
        public Builder idBannerCategory(int idBannerCategory) {
            if (idBannerCategory != 0) {
                this.idBannerCategory = idBannerCategory;
            }
            return this;
        }

        public Builder showMainBanner(Boolean value) {
            if (value != null) {
                showMainBanner = value;
            }
            return this;
        }

        public Builder geoAlerts(Boolean value) {
            if (value != null) {
                geoAlerts = value;
            }
            return this;
        }

        public Builder loyalty(Boolean value) {
            if (value != null) {
                loyalty = value;
            }
            return this;
        }

        public Builder shop(Boolean value) {
            if (value != null) {
                shop = value;
            }
            return this;
        }

        public Builder shoptype(String shoptype) {
            if (shoptype != null) {
                this.shoptype = shoptype;
            }
            return this;
        }

        public Builder appLang(String appLang) {
            if (appLang != null) {
                this.appLang = appLang;
            }
            return this;
        }

        public Builder contentLang(String contentLang) {
            if (contentLang != null) {
                this.contentLang = contentLang;
            }
            return this;
        }

        public Builder mainColorHEX(String mainColorHEX) {
            if (mainColorHEX != null) {
                this.mainColorHEX = mainColorHEX;
            }
            return this;
        }

        public Builder hoverColorHEX(String hoverColorHEX) {
            if (hoverColorHEX != null) {
                this.hoverColorHEX = hoverColorHEX;
            }
            return this;
        }

        public Builder foregroundHEX(String foregroundHEX) {
            if (foregroundHEX != null) {
                this.foregroundHEX = foregroundHEX;
            }
            return this;
        }

        public Builder title(String title) {
            if (title != null) {
                this.title = title;
            }
            return this;
        }

        public Builder description(String description) {
            if (description != null) {
                this.description = description;
            }
            return this;
        }

        public Builder phone(String phone) {
            if (phone != null) {
                this.phone = phone;
            }
            return this;
        }

        public Builder locationLatitude(String locationLatitude) {
            if (locationLatitude != null) {
                this.locationLatitude = locationLatitude;
            }
            return this;
        }

        public Builder locationLongitude(String locationLongitude) {
            if (locationLongitude != null) {
                this.locationLongitude = locationLongitude;
            }
            return this;
        }

        public Builder address(String address) {
            if (address != null) {
                this.address = address;
            }
            return this;
        }

        public Builder email(String email) {
            if (email != null) {
                this.email = email;
            }
            return this;
        }

        public Builder webpage(String webpage) {
            if (webpage != null) {
                this.webpage = webpage;
            }
            return this;
        }

        public Builder facebook(String facebook) {
            if (facebook != null) {
                this.facebook = facebook;
            }
            return this;
        }

        public Builder twitter(String twitter) {
            if (twitter != null) {
                this.twitter = twitter;
            }
            return this;
        }

        public Builder instagram(String instagram) {
            if (instagram != null) {
                this.instagram = instagram;
            }
            return this;
        }

        public Builder linkedin(String linkedin) {
            if (linkedin != null) {
                this.linkedin = linkedin;
            }
            return this;
        }

        /**
         * A null tree is logged and replaced by a tree holding only a placeholder root with id 0,
         * so the constructor's walk finds no children and both maps stay empty.
         */
        public Builder categoryTree(Tree<Categoria> categoryTree) {
            if (categoryTree == null) {
                Log.e(TAG, "El árbol de categorías es nulo");
                categoryTree = new Tree<>(new Categoria(0, false, "none", "ROOT", "", "", false));
            }
            catTree = categoryTree;
            return this;
        }

        /**
         * Stores any value, then overwrites the four derived types from a table: 1 sets all of
         * them to 1; 2 to 4 copy the interface value into all four (3 gives 3, 3, 3, 3); 5 to 10
         * set the menu to the interface value and the three notification types to 1 (7 gives 7, 1,
         * 1, 1). Values outside 1 to 10 leave the derived types unchanged. Calling this after the
         * individual setters discards their values.
         */
        public Builder tipoInterfaz(int tipoInterfaz) {
            this.tipoInterfaz = tipoInterfaz;
            // Valores por defecto de menú y notificaciones según el tipo de interfaz
            switch (tipoInterfaz) {
                case 1:
                    tipoMenuPrincipal(1);
                    tipoListaNotificaciones(1);
                    tipoItemListaNotificaciones(1);
                    tipoDetalleNotificaciones(1);
                    break;
                case 2:
                case 3:
                case 4:
                    tipoMenuPrincipal(tipoInterfaz);
                    tipoListaNotificaciones(tipoInterfaz);
                    tipoItemListaNotificaciones(tipoInterfaz);
                    tipoDetalleNotificaciones(tipoInterfaz);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    tipoMenuPrincipal(tipoInterfaz);
                    tipoListaNotificaciones(1);
                    tipoItemListaNotificaciones(1);
                    tipoDetalleNotificaciones(1);
                    break;
            }
            return this;
        }

        /**
         * Like the three notification setters below, a null argument is skipped, keeping whatever
         * tipoInterfaz last set.
         */
        public Builder tipoMenuPrincipal(Integer tipoMenu) {
            if (tipoMenu != null) {
                tipoMenuPrincipal = tipoMenu;
            }
            return this;
        }

        public Builder tipoListaNotificaciones(Integer tipoLista) {
            if (tipoLista != null) {
                tipoListaNotificaciones = tipoLista;
            }
            return this;
        }

        public Builder tipoItemListaNotificaciones(Integer tipoItemLista) {
            if (tipoItemLista != null) {
                tipoItemListaNotificaciones = tipoItemLista;
            }
            return this;
        }

        public Builder tipoDetalleNotificaciones(Integer tipoDetalle) {
            if (tipoDetalle != null) {
                tipoDetalleNotificaciones = tipoDetalle;
            }
            return this;
        }

        /**
         * Besides storing the station, it also records the station's label and URL in the station
         * map, so the argument must not be null: its getters are called.
         */
        public Builder onlyOneStreamStation(StreamStation stationStreaming) {
            onlyOneStreamStation = stationStreaming;
            this.addHashMapStreamStations(stationStreaming);
            return this;
        }

        /**
         * Keyed by label, so adding a second station with the same label replaces the earlier URL.
         */
        public Builder addHashMapStreamStations(StreamStation stationStreaming){
            hashMaplabelStreamStationUrl.put(stationStreaming.getStationLabel(), stationStreaming.getStationUrl());
            return this;
        }

        /**
         * Adding the same push id twice keeps a single entry, since the target is a set.
         */
        public Builder addToPushIdCategoriesToList(String pushId){
            this.pushIdCategoriesToList.add(pushId);
            return this;
        }

        /**
         * Each call builds a new Configuration that re-indexes the category tree but shares this
         * Builder's station map and push-id set.
         */
        public Configuration build() {
            return new Configuration(this);
        }
    }
}
