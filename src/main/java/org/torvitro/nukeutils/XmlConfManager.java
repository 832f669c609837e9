package org.torvitro.nukeutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.txml.XMLNode;
import org.txml.XMLParser;
import org.txml.XMLSyntaxError;
import org.txml.XMLUtil;

/**
 * Configuration XML (pseudo) file manager.
 */
public class XmlConfManager {
    /**
     * Only one global instance exists, and the last object to globalize replaces any earlier one.
     */
    private static XmlConfManager globalConf;

    private XMLNode conf;


    /**
     * Default constructor.
     *
     * @param confPath configuration file path
     */
    public XmlConfManager(String confPath) throws IOException {
        this(confPath, false);
    }

    /**
     * Default constructor.
     *
     * @param confPath configuration file path
     * @param globalize sets a global reference to this object, to be accessed
     *                  by children Node when needed
     */
    public XmlConfManager(String confPath, boolean globalize)
            throws IOException {
        loadConfFile(confPath);

        if (globalize) {
            // Set only after a successful load. If loading throws, the previous global reference
            // stays.
            globalConf = this;
        }
    }

    /**
     * Default constructor.
     *
     * @param confFile configuration file to load
     */
    public XmlConfManager(File confFile) throws IOException {
        this(confFile, false);
    }

    /**
     * Default constructor.
     *
     * @param confFile configuration file to load
     * @param globalize sets a global reference to this object, to be accessed
     *                  by children Node when needed
     */
    public XmlConfManager(File confFile, boolean globalize)
            throws IOException {
        loadConfFile(confFile.getPath());

        if (globalize) {
            globalConf = this;
        }
    }

    /**
     * Alternative constructor for internal use.
     *
     * @param conf XML node to set this object to
     */
    XmlConfManager(XMLNode conf) {
        // Wraps an existing node without reading a file and without touching the global reference.
        this.conf = conf;
    }

    /**
     * Loads an XML file
     *
     * @param confPath configuration file path
     */
    private void loadConfFile(String confPath) throws IOException {
        // The FileNotFoundException handler must come before the IOException one, its superclass.
        // Only the syntax error keeps its original message.
        try {
            FileInputStream fis = new FileInputStream(confPath);
            // The file is converted into the tag-only form the txml parser reads. The converter
            // reads it fully and closes it.
            conf = XMLParser.parse(new XmlToTxmlInputStream(fis));
        } catch (FileNotFoundException e) {
            throw new IOException("Unable to access configuration file!");
        } catch (IOException e) {
            throw new IOException("Error loading configuration file!");
        } catch (XMLSyntaxError e) {
            throw new IOException("Malformed config file! " + e.getMessage());
        }
    }

    /**
     * Gets the first matched value from a configuration file.
     *
     * @param confPath string path tracing a config node recursively
     *
     * @return string content of a config node
     */
    public String getOneConfString(String confPath) throws IOException {
        String ret;

        if (conf != null) {
            // A path that matches nothing yields an empty string rather than null. An unloaded
            // configuration throws instead.
            ret = XMLUtil.selectOneValue(conf, confPath);

            if (ret != null) {
                return ret;
            } else {
                return "";
            }
        } else {
            throw new IOException("Configuration file not loaded!");
        }
    }

    /**
     * Gets all the matched values from a configuration file.
     *
     * @param confPath string path tracing a config node recursively
     *
     * @return string content of all config nodes
     */
    public String[] getAllConfStrings(String confPath) throws IOException {
        if (conf != null) {
            return XMLUtil.selectAllValues(conf, confPath);
        } else {
            throw new IOException("Configuration file not loaded!");
        }
    }

    /**
     * Gets an array of 1st-level children configurations.
     *
     * @param partialConfPath string path tracing a config node recursively
     *
     * @return array of XML configuration managers
     */
    public XmlConfManager[] getConfSet(String partialConfPath)
            throws IOException {
        if (conf != null) {
            // Each direct child of the selected node becomes its own manager. An unmatched path
            // gives an empty array, not null.
            XMLNode root = conf.select(partialConfPath);

            if (root != null) {
                ArrayList confs = new ArrayList();

                for (int i = 0; i < root.getNodeCount(); i++) {
                    confs.add(new XmlConfManager(root.getNode(i)));
                }

                // The raw list returns Object[], so elements are cast one by one into a typed
                // array.
                Object[] os = confs.toArray();
                XmlConfManager[] xs = new XmlConfManager[os.length];

                for (int i = 0; i < os.length; i++) {
                    xs[i] = (XmlConfManager) os[i];
                }

                return xs;
            }

            return new XmlConfManager[0];
        } else {
            throw new IOException("Configuration file not loaded!");
        }
    }

    /**
     * Sets a global reference to this object, to be accessed by children Node
     * when needed.
     */
    public void globalize() {
        globalConf = this;
    }

    /**
     * Gets a global reference to the main XML file.
     */
    public static XmlConfManager getGlobalConf() {
        return globalConf;
    }
}
