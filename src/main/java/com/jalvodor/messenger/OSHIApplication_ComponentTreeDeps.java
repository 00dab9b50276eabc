package com.jalvodor.messenger;

/**
 * Segnaposto vuoto per l'albero dei componenti Hilt dell'applicazione.
 */
public final class OSHIApplication_ComponentTreeDeps {
}
