/*
 * Supplies ChatViewModel to Dagger. create captures ten providers once, get() reads each provider
 * and forwards the values to newInstance, and newInstance alone calls the constructor. The
 * constructor, create, get and newInstance all use one fixed order for the ten values, so adding
 * or reordering a dependency means editing all four together. Since the ten types all differ, a
 * misplaced argument fails to compile, but the positions must still follow ChatViewModel's
 * constructor.
 */
package com.jalvodor.messenger.ui.viewmodel;

import com.jalvodor.messenger.data.repository.MessageRepository;
import com.jalvodor.messenger.network.encryption.DoubleRatchet;
import com.jalvodor.messenger.network.location.LocationSharingManager;
import com.jalvodor.messenger.service.AudioPlayerManager;
import com.jalvodor.messenger.service.AudioRecorderManager;
import com.jalvodor.messenger.service.MediaCompressionManager;
import com.jalvodor.messenger.service.MessageActionsManager;
import com.jalvodor.messenger.service.MessageReactionManager;
import com.jalvodor.messenger.service.ProfileLinksManager;
import com.jalvodor.messenger.service.TypingIndicatorManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Builds a ChatViewModel from ten providers: the message repository, audio recording and
 * playback, reactions, media compression, message actions, profile links, typing indicators,
 * location sharing and the Double Ratchet.
 * Every get() returns a new view model.
 */
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * Each field holds a provider, not a value, so the dependency is fetched again on each get()
   * call.
   */
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<AudioRecorderManager> audioRecorderProvider;

  private final Provider<AudioPlayerManager> audioPlayerProvider;

  private final Provider<MessageReactionManager> reactionManagerProvider;

  private final Provider<MediaCompressionManager> mediaCompressionProvider;

  private final Provider<MessageActionsManager> messageActionsProvider;

  private final Provider<ProfileLinksManager> profileLinksManagerProvider;

  private final Provider<TypingIndicatorManager> typingIndicatorManagerProvider;

  private final Provider<LocationSharingManager> locationSharingManagerProvider;

  /**
   * Supplies the Double Ratchet object handed to the view model; whether view models share it
   * depends on how its provider is bound.
   */
  private final Provider<DoubleRatchet> doubleRatchetProvider;

  /**
   * Private; the static create method is the only way in, which keeps the ten-argument signature
   * in one place.
   */
  private ChatViewModel_Factory(Provider<MessageRepository> messageRepositoryProvider,
      Provider<AudioRecorderManager> audioRecorderProvider,
      Provider<AudioPlayerManager> audioPlayerProvider,
      Provider<MessageReactionManager> reactionManagerProvider,
      Provider<MediaCompressionManager> mediaCompressionProvider,
      Provider<MessageActionsManager> messageActionsProvider,
      Provider<ProfileLinksManager> profileLinksManagerProvider,
      Provider<TypingIndicatorManager> typingIndicatorManagerProvider,
      Provider<LocationSharingManager> locationSharingManagerProvider,
      Provider<DoubleRatchet> doubleRatchetProvider) {
    // Each assignment matches one parameter by name; nothing is checked for null here.
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.audioRecorderProvider = audioRecorderProvider;
    this.audioPlayerProvider = audioPlayerProvider;
    this.reactionManagerProvider = reactionManagerProvider;
    this.mediaCompressionProvider = mediaCompressionProvider;
    this.messageActionsProvider = messageActionsProvider;
    this.profileLinksManagerProvider = profileLinksManagerProvider;
    this.typingIndicatorManagerProvider = typingIndicatorManagerProvider;
    this.locationSharingManagerProvider = locationSharingManagerProvider;
    this.doubleRatchetProvider = doubleRatchetProvider;
  }

  @Override
  public ChatViewModel get() {
    // Arguments are evaluated left to right, so the repository provider runs first and the Double
    // Ratchet provider last. If a provider throws, the build stops and no view model is returned.
    return newInstance(messageRepositoryProvider.get(), audioRecorderProvider.get(), audioPlayerProvider.get(), reactionManagerProvider.get(), mediaCompressionProvider.get(), messageActionsProvider.get(), profileLinksManagerProvider.get(), typingIndicatorManagerProvider.get(), locationSharingManagerProvider.get(), doubleRatchetProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor. Each call returns a new factory, so
   * two calls give two distinct factories that share the same providers.
   */
  public static ChatViewModel_Factory create(
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<AudioRecorderManager> audioRecorderProvider,
      Provider<AudioPlayerManager> audioPlayerProvider,
      Provider<MessageReactionManager> reactionManagerProvider,
      Provider<MediaCompressionManager> mediaCompressionProvider,
      Provider<MessageActionsManager> messageActionsProvider,
      Provider<ProfileLinksManager> profileLinksManagerProvider,
      Provider<TypingIndicatorManager> typingIndicatorManagerProvider,
      Provider<LocationSharingManager> locationSharingManagerProvider,
      Provider<DoubleRatchet> doubleRatchetProvider) {
    return new ChatViewModel_Factory(messageRepositoryProvider, audioRecorderProvider, audioPlayerProvider, reactionManagerProvider, mediaCompressionProvider, messageActionsProvider, profileLinksManagerProvider, typingIndicatorManagerProvider, locationSharingManagerProvider, doubleRatchetProvider);
  }

  /**
   * Static path that skips providers when all ten dependencies are already at hand; get()
   * delegates to it.
   */
  public static ChatViewModel newInstance(MessageRepository messageRepository,
      AudioRecorderManager audioRecorderManager, AudioPlayerManager audioPlayerManager,
      MessageReactionManager messageReactionManager,
      MediaCompressionManager mediaCompressionManager, MessageActionsManager messageActionsManager,
      ProfileLinksManager profileLinksManager, TypingIndicatorManager typingIndicatorManager,
      LocationSharingManager locationSharingManager, DoubleRatchet doubleRatchet) {
    // The argument order here must match ChatViewModel's constructor exactly.
    return new ChatViewModel(messageRepository, audioRecorderManager, audioPlayerManager, messageReactionManager, mediaCompressionManager, messageActionsManager, profileLinksManager, typingIndicatorManager, locationSharingManager, doubleRatchet);
  }
}
