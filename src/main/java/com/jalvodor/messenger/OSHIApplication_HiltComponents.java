/*
 * Declares the dependency-injection component tree that Dagger builds for the application.
 * SingletonC is the root; ActivityRetainedC and ServiceC sit below it, ViewModelC and ActivityC
 * below ActivityRetainedC, FragmentC and ViewC below ActivityC, and ViewWithFragmentC below
 * FragmentC. A parent reaches each child through a builder module. That module names the child in
 * its subcomponents attribute and binds the child's Builder to the matching generic Hilt builder
 * type. The parent then exposes that builder to Hilt's component managers through the entry-point
 * interfaces it implements. Each ViewModel's KeyModule is listed in ActivityRetainedC and its
 * BindsModule in ViewModelC, so a ViewModel shown here appears in both lists.
 */
package com.jalvodor.messenger;

import com.jalvodor.messenger.di.AppModule;
import com.jalvodor.messenger.service.NotificationActionReceiverEntryPoint;
import com.jalvodor.messenger.service.ScheduledMessageWorkerEntryPoint;
import com.jalvodor.messenger.ui.MainActivity_GeneratedInjector;
import com.jalvodor.messenger.ui.screens.GroupCallViewModel_HiltModules;
import com.jalvodor.messenger.ui.screens.ScheduledMessageViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.CallViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.ConversationsViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.ForwardPickerViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.GroupsViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.MainViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.MapViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.NewMessageViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.PeersViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.ProfileEditViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.ScheduledCallViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.VideoCallViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.VoiceCallViewModel_HiltModules;
import com.jalvodor.messenger.ui.viewmodel.WebSessionViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * Componenti Hilt dell'applicazione e moduli che ne collegano i builder.
 */
public final class OSHIApplication_HiltComponents {
  /**
   * Private so the outer class is never instantiated. It only groups the nested component and
   * module types that Dagger reads when it processes annotations, and it holds no state of its
   * own. The nested builder modules are package-private interfaces, referenced only from the
   * module lists of the component annotations in this class.
   */
  private OSHIApplication_HiltComponents() {}

  /**
   * Sottocomponente di {@link FragmentC}.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link ActivityC}.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link ActivityC}.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link ActivityRetainedC}.
   */
  @Subcomponent(
      modules = {
          AIChatViewModel_HiltModules.BindsModule.class,
          BotPortalViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          ConversationsViewModel_HiltModules.BindsModule.class,
          ForwardPickerViewModel_HiltModules.BindsModule.class,
          GroupCallViewModel_HiltModules.BindsModule.class,
          GroupChatViewModel_HiltModules.BindsModule.class,
          GroupsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MapViewModel_HiltModules.BindsModule.class,
          NLPViewModel_HiltModules.BindsModule.class,
          NewMessageViewModel_HiltModules.BindsModule.class,
          PeersViewModel_HiltModules.BindsModule.class,
          ProfileEditViewModel_HiltModules.BindsModule.class,
          ScheduledCallViewModel_HiltModules.BindsModule.class,
          ScheduledMessageViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          VideoCallViewModel_HiltModules.BindsModule.class,
          VoiceCallViewModel_HiltModules.BindsModule.class,
          WebSessionViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link ActivityRetainedC}.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link SingletonC}.
   */
  @Subcomponent(
      modules = {
          AIChatViewModel_HiltModules.KeyModule.class,
          BotPortalViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          ConversationsViewModel_HiltModules.KeyModule.class,
          ForwardPickerViewModel_HiltModules.KeyModule.class,
          GroupCallViewModel_HiltModules.KeyModule.class,
          GroupChatViewModel_HiltModules.KeyModule.class,
          GroupsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MapViewModel_HiltModules.KeyModule.class,
          NLPViewModel_HiltModules.KeyModule.class,
          NewMessageViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          PeersViewModel_HiltModules.KeyModule.class,
          ProfileEditViewModel_HiltModules.KeyModule.class,
          ScheduledCallViewModel_HiltModules.KeyModule.class,
          ScheduledMessageViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          VideoCallViewModel_HiltModules.KeyModule.class,
          VoiceCallViewModel_HiltModules.KeyModule.class,
          WebSessionViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Sottocomponente di {@link SingletonC}.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    /**
     * Builder di questo sottocomponente.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Componente radice a livello di applicazione.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements OSHIApplication_GeneratedInjector,
      ScheduledMessageWorkerEntryPoint, NotificationActionReceiverEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ViewWithFragmentC}.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Associa il Builder di {@link ViewWithFragmentC} al tipo di builder generico.
     */
    @Binds
    ViewWithFragmentComponentBuilder
        bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link FragmentC}.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Associa il Builder di {@link FragmentC} al tipo di builder generico.
     */
    @Binds
    FragmentComponentBuilder
        bind(FragmentC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ViewC}.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Associa il Builder di {@link ViewC} al tipo di builder generico.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ViewModelC}.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Associa il Builder di {@link ViewModelC} al tipo di builder generico.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ActivityC}.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Associa il Builder di {@link ActivityC} al tipo di builder generico.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ActivityRetainedC}.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Associa il Builder di {@link ActivityRetainedC} al tipo di builder generico.
     */
    @Binds
    ActivityRetainedComponentBuilder
        bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Il modulo che associa il sottocomponente di {@link ServiceC}.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Associa il Builder di {@link ServiceC} al tipo di builder generico.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
