/*
 * Parses an XML menu stream into MenuData with a SAX reader, either on another thread as a
 * Runnable or through a direct call to run. Afterwards, callers read isFinished and isErrored. Run
 * clears both flags, sets errored on any SAX, configuration or I/O failure, and sets finished on
 * every exit, so finished alone does not mean success. menuData is assigned only when the parse
 * returns without an exception.
 */
package com.norsarel.conveniencego.webservice;

import com.norsarel.conveniencego.session.DiagnosticLogger;
import com.norsarel.conveniencego.util.MenuData;
import com.norsarel.conveniencego.xml.MenuHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class is for parsing a menu data file
 *
 */
public class MenuDataParser implements Runnable {
    private static final String TAG = MenuDataParser.class.getName();
    private InputStream inputStream;
    private MenuData menuData;
    private boolean finished;
    private boolean errored;
    private DiagnosticLogger logger = DiagnosticLogger.getInstance();

    public MenuDataParser(InputStream menuDataStream) {
        this.inputStream = menuDataStream;
    }

    public MenuData getMenuData() {
        return menuData;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isErrored() {
        return errored;
    }

    @Override
    public synchronized void run() {
        logger.warn(TAG);
        // Resetting both flags first keeps a reused instance from reporting an earlier run's
        // outcome.
        setErrored(false);
        setFinished(false);

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Never resolve external entities from downloaded content
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any DTD or external entity reference resolves to empty content, so nothing
                    // is read from outside the stream.
                    return new InputSource(new StringReader(""));
                }
            });
            MenuHandler menuHandler = new MenuHandler();
            reader.setContentHandler(menuHandler);
            reader.parse(new InputSource(inputStream));
            // If the parse throws, this is skipped and menuData keeps its previous value, null on
            // a first run.
            this.menuData = menuHandler.getMenuData();
        } catch (SAXException e) {
            setErrored(true);
            logger.info(TAG, "SAX parsing error", e);
        } catch (ParserConfigurationException pce) {
            setErrored(true);
            logger.info(TAG, "Parser configuration error", pce);
        } catch (IOException e) {
            setErrored(true);
            logger.info(TAG, "IO error", e);
        } finally {
            // Also runs when the handler throws an unchecked exception; that exception is not
            // caught here and leaves errored false.
            setFinished(true);
            logger.info(TAG);
        }
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setErrored(boolean errored) {
        this.errored = errored;
    }


}
