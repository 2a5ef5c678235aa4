/*
 * Produces a self-contained settings web page as one string: markup, CSS and a script, with two
 * placeholders filled in for the chosen language. The script reads a token from the page's own
 * query string and appends it to every /api/config request. It loads the config JSON, renders a
 * checkbox per entry in apps and an editor per entry in watchRules, and edits those in-memory
 * arrays. On save it POSTs the packageName of each checked app as allowedPackages, together with
 * the rules. The three language buttons swap all data-i18n texts in place, with no reload.
 */
package com.telvadex.kidtvlock.util

/**
 * Holds no state, so every call to html builds a fresh copy of the page. The embedded script
 * defines its own texts for 'zh-Hans', 'zh-Hant' and 'en', so a language only switches the page if
 * its queryValue is one of those keys.
 */
object AdvancedSettingsPage {
  /**
   * trimIndent runs first, and each placeholder is then replaced once per occurrence. queryValue
   * lands inside a single-quoted JS literal, and an unknown key makes the script start in 'en'.
   * htmlLang only seeds the html lang attribute, which applyLanguage overwrites at startup
   * ('zh-Hans' becomes 'zh-CN'). Time pickers offer 145 values, 0 to 1440 in 10-minute steps, so
   * fmt(1440) shows "24:00". A new rule defaults to days 1–5, 720–840 (12:00–14:00), 30 minutes, 1
   * session. Save is refused while any rule has no days or start ≥ end. For example, start 840 and
   * end 720 opens the rules tab with an error.
   */
  fun html(language: AdvancedSettingsPageLanguage = AdvancedSettingsPageLanguage.SIMPLIFIED): String = """
<!doctype html>
<html lang="__HTML_LANG__">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
  <title>Kid TV Lock</title>
  <style>
    *{box-sizing:border-box}body{margin:0;background:#f6f7fb;color:#1f2937;font-family:-apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,"PingFang SC","Microsoft YaHei",sans-serif}.page{max-width:720px;margin:0 auto;padding:18px 14px 148px}.hero{position:relative;padding:16px 4px 8px}.eyebrow{font-size:13px;color:#667085}.title{font-size:28px;font-weight:800;margin:6px 0}.desc{font-size:15px;line-height:1.55;color:#667085;margin:0}.lang-switch{position:absolute;top:16px;right:0;display:grid;grid-template-columns:1fr 1fr 1fr;gap:2px;width:132px;padding:4px;border-radius:999px;background:#e8ece9}.lang{border:0;border-radius:999px;background:transparent;color:#667085;font-size:14px;font-weight:900;padding:9px 0}.lang.on{background:#fff;color:#12231b;box-shadow:0 2px 10px rgba(16,24,40,.12),inset 0 0 0 1px rgba(24,211,123,.28)}.tabs{display:grid;grid-template-columns:1fr 1fr;gap:8px;width:100%;background:#e8ece9;border-radius:18px;padding:5px;margin:16px 0 2px}.tab{border:0;border-radius:14px;padding:12px 6px;background:transparent;color:#667085;font-size:14px;font-weight:800;white-space:nowrap}.tab.on{background:#fff;color:#12231b;box-shadow:0 4px 14px rgba(16,24,40,.08)}.panel{display:none}.panel.on{display:block}.card{background:#fff;border-radius:22px;padding:16px;margin-top:14px;box-shadow:0 8px 24px rgba(16,24,40,.08)}.card h2{font-size:20px;margin:0 0 6px}.hint{font-size:14px;color:#667085;line-height:1.5;margin:0 0 10px}.actions{display:flex;gap:10px;margin:4px 0 6px}.chip{border:0;border-radius:999px;padding:10px 14px;background:#e8f7ef;color:#18d37b;font-size:15px;font-weight:900}.app{display:flex;align-items:center;gap:10px;padding:9px 0;border-top:1px solid #eef0f4}.app:first-of-type{border-top:0}.app input{width:20px;height:20px;accent-color:#18d37b}.app-name{font-size:15px;font-weight:700}.pkg{font-size:11px;color:#98a2b3;margin-top:1px;word-break:break-all}.rule{border:1px solid #edf0f5;border-radius:18px;padding:14px;margin-top:12px;background:#fbfcff}.grid{display:grid;grid-template-columns:1fr 1fr;gap:12px}.field{display:flex;flex-direction:column;gap:6px}.field label{font-size:13px;color:#667085}.field select{border:1px solid #d0d5dd;border-radius:12px;padding:12px;font-size:16px;background:#fff}.days{display:grid;grid-template-columns:repeat(7,1fr);gap:6px;margin:12px 0}.day{border:1px solid #d0d5dd;border-radius:12px;padding:9px 0;text-align:center;background:#fff;color:#111827;font-weight:800}.day.on{background:#18d37b;color:#082114;border-color:#18d37b}.remove{border:0;background:transparent;color:#d92d20;font-weight:800;margin-top:10px}.add-rule{display:flex;align-items:center;justify-content:center;gap:7px;width:100%;margin-top:18px;padding:13px 16px;font-size:17px}.add-icon{font-size:21px;line-height:1}.bottom{position:fixed;left:0;right:0;bottom:0;background:rgba(255,255,255,.94);backdrop-filter:blur(10px);padding:12px 16px calc(12px + env(safe-area-inset-bottom));box-shadow:0 -6px 20px rgba(16,24,40,.08)}.save{width:100%;max-width:720px;display:block;margin:0 auto;border:0;border-radius:16px;padding:16px 18px;background:#18d37b;color:#082114;font-size:17px;font-weight:900}.status{display:none}.error{display:block;margin-top:12px;font-size:14px;color:#d92d20}.toast{position:fixed;left:50%;bottom:88px;transform:translateX(-50%);background:#12231b;color:#fff;border-radius:999px;padding:12px 18px;font-size:15px;font-weight:900;box-shadow:0 10px 30px rgba(16,24,40,.22);opacity:0;pointer-events:none;transition:opacity .18s,transform .18s}.toast.show{opacity:1;transform:translateX(-50%) translateY(-6px)}
  </style>
</head>
<body>
  <main class="page">
    <section class="hero">
      <div class="lang-switch"><button class="lang" data-lang="zh-Hans">中</button><button class="lang" data-lang="zh-Hant">繁</button><button class="lang" data-lang="en">EN</button></div>
      <div class="eyebrow" data-i18n="brand">童视锁</div>
      <h1 class="title" data-i18n="title">高级设置</h1>
      <p class="desc" data-i18n="desc">在这里设置孩子可以打开哪些 APP，以及每天可以看电视的时间。</p>
      <div class="tabs"><button class="tab on" id="tabApps" data-i18n="tabApps">允许打开的 APP</button><button class="tab" id="tabRules" data-i18n="tabRules">看电视的时间</button></div>
    </section>
    <section class="card panel on" id="panelApps">
      <h2 data-i18n="appsTitle">允许孩子打开哪些 APP</h2>
      <p class="hint" data-i18n="appsHint">已勾选的 APP 可以在临时口令或免密时间内打开。取消勾选后，孩子打开时需要输入永久密码。</p>
      <div class="actions"><button class="chip" id="selectAll" data-i18n="selectAll">全选</button></div>
      <div id="apps"></div>
    </section>
    <section class="card panel" id="panelRules">
      <h2 data-i18n="rulesTitle">设置每天可以看的时间</h2>
      <p class="hint" data-i18n="rulesHint">每条规则可以选择星期、时间段、单次时长和次数。</p>
      <div id="rules"></div>
      <button class="chip add-rule" id="addRule"><span class="add-icon">＋</span><span data-i18n="addRule">添加一条时间规则</span></button>
    </section>
    <div id="status" class="status"></div>
  </main>
  <div class="bottom"><button class="save" id="save" data-i18n="save">保存设置</button></div>
  <div class="toast" id="toast"></div>
  <script>
    const token = new URLSearchParams(location.search).get('token') || '';
    const api = path => path + '?token=' + encodeURIComponent(token);
    const initialLang = '__INITIAL_LANG__';
    const I18N = {
      'zh-Hans': {brand:'童视锁',title:'高级设置',desc:'在这里设置孩子可以打开哪些 APP，以及每天可以看电视的时间。',tabApps:'允许打开的 APP',tabRules:'看电视的时间',appsTitle:'允许孩子打开哪些 APP',appsHint:'已勾选的 APP 可以在临时口令或免密时间内打开。取消勾选后，孩子打开时需要输入永久密码。',selectAll:'全选',rulesTitle:'设置每天可以看的时间',rulesHint:'每条规则可以选择星期、时间段、单次时长和次数。',addRule:'添加一条时间规则',save:'保存设置',start:'开始时间',end:'结束时间',duration:'单次时长',sessions:'可看次数',remove:'删除这条规则',minutes:' 分钟',times:' 次',connected:'',loadError:'无法连接电视，请确认手机和电视在同一局域网内。',ruleError:'请检查时间规则：星期不能为空，开始时间要早于结束时间。',saved:'设置已保存',saveError:'保存失败，请确认手机和电视还在同一局域网内。',days:['一','二','三','四','五','六','日']},
      'zh-Hant': {brand:'童視鎖',title:'進階設定',desc:'在這裡設定孩子可以開啟哪些 APP，以及每天可以看電視的時間。',tabApps:'允許開啟的 APP',tabRules:'看電視的時間',appsTitle:'允許孩子開啟哪些 APP',appsHint:'已勾選的 APP 可以在臨時口令或免密時間內開啟。取消勾選後，孩子開啟時需要輸入永久密碼。',selectAll:'全選',rulesTitle:'設定每天可以看的時間',rulesHint:'每條規則可以選擇星期、時間段、單次時長和次數。',addRule:'新增一條時間規則',save:'儲存設定',start:'開始時間',end:'結束時間',duration:'單次時長',sessions:'可看次數',remove:'刪除這條規則',minutes:' 分鐘',times:' 次',connected:'',loadError:'無法連接電視，請確認手機和電視在同一區域網路內。',ruleError:'請檢查時間規則：星期不能為空，開始時間要早於結束時間。',saved:'設定已儲存',saveError:'儲存失敗，請確認手機和電視還在同一區域網路內。',days:['一','二','三','四','五','六','日']},
      en: {brand:'Kid TV Lock',title:'Settings',desc:'Choose which apps your child can open and when TV viewing is allowed.',tabApps:'Allowed apps',tabRules:'Viewing time',appsTitle:'Allowed apps',appsHint:'Checked apps can open during temporary passcode or scheduled viewing. Unchecked apps require the permanent password.',selectAll:'Select all',rulesTitle:'Viewing time',rulesHint:'Each rule sets days, a time window, session length, and allowed sessions.',addRule:'Add time rule',save:'Save settings',start:'Start time',end:'End time',duration:'Session length',sessions:'Sessions',remove:'Delete this rule',minutes:' min',times:' times',connected:'',loadError:'Cannot connect to the TV. Make sure phone and TV are on the same local network.',ruleError:'Check the time rule: days cannot be empty and start time must be earlier than end time.',saved:'Settings saved',saveError:'Save failed. Make sure phone and TV are still on the same local network.',days:['Mon','Tue','Wed','Thu','Fri','Sat','Sun']}
    };
    let lang = I18N[initialLang] ? initialLang : 'en';
    let apps = []; let rules = [];
    const minutes = Array.from({length:145},(_,i)=>i*10);
    const fmt = m => String(Math.floor(m/60)).padStart(2,'0') + ':' + String(m%60).padStart(2,'0');
    const id = () => 'rule-' + Date.now() + '-' + Math.floor(Math.random()*10000);
    const tr = key => I18N[lang][key];
    function defaultRule(){ return {id:id(),enabled:true,days:[1,2,3,4,5],windowStartMinute:720,windowEndMinute:840,sessionDurationMinutes:30,maxSessions:1}; }
    function setStatus(text, error=false){ const el=document.getElementById('status'); el.textContent=text; el.className=error?'error':'status'; }
    function showToast(text){ const el=document.getElementById('toast'); el.textContent=text; el.classList.add('show'); clearTimeout(showToast.timer); showToast.timer=setTimeout(()=>el.classList.remove('show'),1800); }
    function applyLanguage(next){ lang=I18N[next]?next:'en'; document.documentElement.lang=lang==='zh-Hans'?'zh-CN':lang; document.querySelectorAll('[data-i18n]').forEach(el=>el.textContent=tr(el.dataset.i18n)); document.querySelectorAll('.lang').forEach(el=>el.classList.toggle('on',el.dataset.lang===lang)); renderRules(); }
    function setTab(name){ const appsOn=name==='apps'; document.getElementById('tabApps').classList.toggle('on',appsOn); document.getElementById('tabRules').classList.toggle('on',!appsOn); document.getElementById('panelApps').classList.toggle('on',appsOn); document.getElementById('panelRules').classList.toggle('on',!appsOn); }
    function renderApps(){ const root=document.getElementById('apps'); root.innerHTML=''; apps.forEach(app=>{ const row=document.createElement('label'); row.className='app'; row.innerHTML='<input type="checkbox" '+(app.selected?'checked':'')+'><div><div class="app-name"></div><div class="pkg"></div></div>'; row.querySelector('.app-name').textContent=app.label; row.querySelector('.pkg').textContent=app.packageName; row.querySelector('input').onchange=e=>app.selected=e.target.checked; root.appendChild(row); }); }
    function option(value, label, selected){ return '<option value="'+value+'" '+(value===selected?'selected':'')+'>'+label+'</option>'; }
    function renderRules(){ const root=document.getElementById('rules'); root.innerHTML=''; rules.forEach((rule,index)=>{ const box=document.createElement('div'); box.className='rule'; box.innerHTML='<div class="days"></div><div class="grid"><div class="field"><label>'+tr('start')+'</label><select class="start"></select></div><div class="field"><label>'+tr('end')+'</label><select class="end"></select></div><div class="field"><label>'+tr('duration')+'</label><select class="duration"></select></div><div class="field"><label>'+tr('sessions')+'</label><select class="sessions"></select></div></div><button class="remove">'+tr('remove')+'</button>'; const days=box.querySelector('.days'); tr('days').forEach((name,i)=>{ const d=i+1; const btn=document.createElement('button'); btn.type='button'; btn.className='day '+(rule.days.includes(d)?'on':''); btn.textContent=name; btn.onclick=()=>{ rule.days = rule.days.includes(d) ? rule.days.filter(x=>x!==d) : rule.days.concat([d]).sort(); renderRules(); }; days.appendChild(btn); }); const start=box.querySelector('.start'); const end=box.querySelector('.end'); minutes.forEach(m=>{ start.innerHTML+=option(m,fmt(m),rule.windowStartMinute); end.innerHTML+=option(m,fmt(m),rule.windowEndMinute); }); [15,30,45,60,90,120].forEach(m=>box.querySelector('.duration').innerHTML+=option(m,m+tr('minutes'),rule.sessionDurationMinutes)); [1,2,3].forEach(n=>box.querySelector('.sessions').innerHTML+=option(n,n+tr('times'),rule.maxSessions)); start.onchange=e=>rule.windowStartMinute=Number(e.target.value); end.onchange=e=>rule.windowEndMinute=Number(e.target.value); box.querySelector('.duration').onchange=e=>rule.sessionDurationMinutes=Number(e.target.value); box.querySelector('.sessions').onchange=e=>rule.maxSessions=Number(e.target.value); box.querySelector('.remove').onclick=()=>{ rules.splice(index,1); renderRules(); }; root.appendChild(box); }); }
    async function load(){ try{ const res=await fetch(api('/api/config')); if(!res.ok) throw new Error('read failed'); const data=await res.json(); apps=data.apps||[]; rules=data.watchRules||[]; renderApps(); renderRules(); setStatus(tr('connected')); }catch(e){ setStatus(tr('loadError'), true); } }
    async function save(){ const bad=rules.find(r=>!r.days.length || r.windowStartMinute>=r.windowEndMinute); if(bad){ setStatus(tr('ruleError'), true); setTab('rules'); return; } try{ const payload={allowedPackages:apps.filter(a=>a.selected).map(a=>a.packageName),watchRules:rules}; const res=await fetch(api('/api/config'),{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify(payload)}); if(!res.ok) throw new Error('save failed'); setStatus(''); showToast(tr('saved')); }catch(e){ setStatus(tr('saveError'), true); } }
    document.querySelectorAll('.lang').forEach(el=>el.onclick=()=>applyLanguage(el.dataset.lang));
    document.getElementById('tabApps').onclick=()=>setTab('apps');
    document.getElementById('tabRules').onclick=()=>setTab('rules');
    document.getElementById('selectAll').onclick=()=>{ const shouldSelect=apps.some(a=>!a.selected); apps.forEach(a=>a.selected=shouldSelect); renderApps(); };
    document.getElementById('addRule').onclick=()=>{rules.push(defaultRule());renderRules();};
    document.getElementById('save').onclick=save; applyLanguage(lang); load();
  </script>
</body>
</html>
""".trimIndent()
      .replace("__INITIAL_LANG__", language.queryValue)
      .replace("__HTML_LANG__", language.htmlLang)
}
