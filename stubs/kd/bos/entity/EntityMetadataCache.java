// Stand-in for the application platform (kd.bos): entity metadata read from classpath metadata/<number>.json.
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * 元数据缓存：按 metadata 下的实体 json 构建实体类型（先合并 inherit 父实体）。
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();
    private static List<String> numbers;

    /**
     * This stub builds the type from the classpath file metadata/<number>.json and throws
     * IllegalArgumentException when that file is absent; the platform reads entity metadata from
     * its own metadata store.
     */
    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            JSONObject def = definition(number);
            type = new MainEntityType(number, def.getString("table"), def.getString("app"), def.getString("inherit"));
            type.addProperty(new DynamicSimpleProperty("id", "text".equals(def.getString("pk")) ? "text" : "long", "fid", "", null));
            fill(type, type, def, 0);
            CACHE.put(number, type);
        }
        return type;
    }

    /** 全部元数据文件的实体编码（排序） */
    public static synchronized List<String> getEntityNumbers() {
        if (numbers == null) {
            TreeSet<String> names = new TreeSet<>();
            try {
                Enumeration<URL> urls = loader().getResources("metadata");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("jar".equals(url.getProtocol())) {
                        Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                        while (en.hasMoreElements()) {
                            String n = en.nextElement().getName();
                            if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                                names.add(n.substring(9));
                            }
                        }
                    } else {
                        String[] files = new File(url.toURI()).list();
                        for (int i = 0; files != null && i < files.length; i++) {
                            names.add(files[i]);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            numbers = new ArrayList<>();
            for (String n : names) {
                if (n.endsWith(".json")) {
                    numbers.add(n.substring(0, n.length() - 5));
                }
            }
        }
        return numbers;
    }

    /** 读取类路径资源文本（UTF-8），不存在时为 null */
    public static String readResource(String path) {
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return sc.hasNext() ? sc.next() : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }

    /** 合并继承链后的定义 */
    private static JSONObject definition(String number) {
        String text = readResource("metadata/" + number + ".json");
        if (text == null) {
            throw new IllegalArgumentException("no metadata for entity " + number);
        }
        JSONObject def = JSON.parseObject(text, Feature.OrderedField);
        String parent = def.getString("inherit");
        if (parent == null) {
            return def;
        }
        JSONObject base = definition(parent);
        merge(base, def);
        return base;
    }

    private static void merge(JSONObject base, JSONObject child) {
        for (Map.Entry<String, Object> e : child.entrySet()) {
            Object old = base.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) e.getValue());
            } else {
                base.put(e.getKey(), e.getValue());
            }
        }
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject def, int depth) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                type.addProperty(property(e.getKey(), String.valueOf(e.getValue())));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            JSONObject ed = (JSONObject) e.getValue();
            EntityType entry = new EntityType(e.getKey(), ed.getString("table"), type);
            entry.addProperty(new DynamicSimpleProperty("id", "long", depth == 0 ? "fentryid" : "fdetailid", "", null));
            entry.addProperty(new DynamicSimpleProperty("seq", "int", "fseq", "", null));
            main.getAllEntities().put(e.getKey(), entry);
            type.addProperty(new DynamicCollectionProperty(e.getKey(), entry));
            fill(main, entry, ed, depth + 1);
        }
    }

    private static DynamicProperty property(String name, String spec) {
        String caption = null;
        int eq = spec.indexOf(" =");
        if (eq >= 0) {
            caption = spec.substring(eq + 2).trim();
            spec = spec.substring(0, eq);
        }
        String[] tokens = spec.trim().split("\\s+");
        String type = tokens[0];
        String column = null;
        String group = "";
        for (int i = 1; i < tokens.length; i++) {
            if (tokens[i].startsWith("@")) {
                column = tokens[i].substring(1);
            } else if (tokens[i].startsWith("#")) {
                group = tokens[i].substring(1);
            }
        }
        boolean ref = type.startsWith("ref:");
        if (column == null) {
            column = "f" + name.toLowerCase() + (ref ? "id" : "");
        }
        if (ref) {
            return new DynamicComplexProperty(name, column, group, caption, type.substring(4));
        }
        if ("mltext".equals(type)) {
            return new MuliLangTextProp(name, column, group, caption);
        }
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, column, group, caption);
        p.setEnableNull(true);
        return p;
    }
}
