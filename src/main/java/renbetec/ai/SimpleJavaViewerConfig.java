/*
 * Configures a source viewer with the default configuration and then gives it its document, so the
 * configuration is in place first.
 */
package renbetec.ai;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class SimpleJavaViewerConfig extends SourceViewerConfiguration {

    public void apply(SourceViewer viewer, IDocument document) {
        viewer.configure(this);
        viewer.setDocument(document);
    }
}
